/*
 * Reads an XMI export of a UML state machine and prints it to standard output as a nested state
 * tree, followed by ENTER/EXIT action blocks and TRANSITION blocks. The constructor parses the
 * file with SAXBuilder, then processStateChart indexes the signal and time events, recursively
 * builds State objects from the top composite state, and only after that reads the transitions.
 * That order matters because processTransitions resolves ids through stateMap and historyMap, and
 * both are filled only while processCompositeState walks the tree. Printing starts once every
 * state has its parent set, so the global names computed during output are complete.
 */
package ee.ut.statechart;

import ee.ut.statechart.meta.State;
import ee.ut.statechart.meta.Transition;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class Transformer {

  /**
   * UML elements are looked up in this namespace, while the XMI.content wrapper under the root is
   * read without one.
   */
  Namespace umlns = Namespace.getNamespace("org.omg.xmi.namespace.UML");

  /**
   * Every simple and composite state built so far, keyed by its xmi.id, so that transitions can
   * refer to them by xmi.idref.
   */
  Map<String, State> stateMap = new HashMap<String, State>();
  /**
   * Filled in document order by processTransitions; initial transitions from a pseudostate are
   * never stored here.
   */
  List<Transition> transitions = new LinkedList<Transition>();
  /**
   * Signal and time event declarations keyed by xmi.id, because a transition's trigger only
   * carries an idref into this map.
   */
  Map<String, Element> events = new HashMap<String, Element>();

  /**
   * Holds only shallowHistory and deepHistory pseudostates, keyed by xmi.id, so a transition aimed
   * at one can be redirected to the composite state that owns it.
   */
  Map<String, Element> historyMap = new HashMap<String, Element>();

  public Transformer(String fileName) throws Exception {
    SAXBuilder builder = new SAXBuilder();
    // Do not resolve external entities from the input document
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    Document doc = builder.build(new File(fileName));

    // Expects the path XMI.content, Model, Namespace.ownedElement, and the chained calls require
    // every level to be present.
    Element elem = doc.getRootElement()
        .getChild("XMI.content")
        .getChild("Model", umlns)
        .getChild("Namespace.ownedElement", umlns);

    State top = processStateChart(elem);
    System.out.println("STATECHART:");
    top.serialize(System.out, "    ");
    // stateMap is a HashMap, so the ENTER/EXIT blocks come out in no defined order, unlike the
    // tree and the transitions.
    for (State s : stateMap.values()) {
      s.serializeActions(System.out);
    }
    for (Transition t : transitions) {
      System.out.println();
      t.serialize(System.out);
    }
  }

  private State processStateChart(Element scElem) {

    // Events are indexed first because transition triggers reference them only by id.
    for (Object o : scElem.getChildren("SignalEvent", umlns)) {
      Element event = (Element)o;
      events.put(event.getAttributeValue("xmi.id"), event);
    }

    for (Object o : scElem.getChildren("TimeEvent", umlns)) {
      Element event = (Element)o;
      events.put(event.getAttributeValue("xmi.id"), event);
    }

    Element top = scElem
        .getChild("StateMachine", umlns)
        .getChild("StateMachine.top", umlns)
        .getChild("CompositeState", umlns);

    State topState = processCompositeState(top);
    // The top state is always marked default, even though no initial transition points at it.
    topState.setDefault();
    // Must follow processCompositeState, because sources and targets are resolved through stateMap
    // and historyMap, which that walk fills.
    processTransitions(scElem);

    return topState;
  }

  private void processTransitions(Element elem) {
    for (Object o : elem
        .getChild("StateMachine", umlns)
        .getChild("StateMachine.transitions", umlns).getChildren()) {
      Element trans = (Element)o;

      Element src = trans.getChild("Transition.source", umlns);
      String tgtId = null;

      boolean targetIsHistoryPseudostate = false;

      // The target is resolved to a state id from a simple state, a composite state or a history
      // pseudostate; any other target skips the transition with a message.
      if (trans.getChild("Transition.target", umlns).getChild("SimpleState", umlns) != null) {
        tgtId = trans
            .getChild("Transition.target", umlns)
            .getChild("SimpleState", umlns).getAttributeValue("xmi.idref");
      } else if ((trans.getChild("Transition.target", umlns).getChild("CompositeState", umlns) != null)) {
        tgtId = trans
            .getChild("Transition.target", umlns)
            .getChild("CompositeState", umlns).getAttributeValue("xmi.idref");
      } else if ((trans.getChild("Transition.target", umlns).getChild("Pseudostate", umlns) != null)) {
        String ref = trans
                .getChild("Transition.target", umlns)
                .getChild("Pseudostate", umlns).getAttributeValue("xmi.idref");
        if (historyMap.containsKey(ref)) {
          Element pseudo = historyMap.get(ref);
          // The pseudostate sits inside CompositeState.subvertex, so its grandparent is the owning
          // composite state, and that state's id becomes the target. For example, a deepHistory
          // inside composite state Door makes Door the target and prints it with [HS*].
          tgtId = pseudo.getParentElement().getParentElement().getAttributeValue("xmi.id");
          // If this target is set as history, then the transition is marked as "history" in retrospect
          State tgtState = stateMap.get(tgtId);
          if (pseudo.getAttributeValue("kind").startsWith("shallow")) {
            tgtState.setHistory(State.HistoryType.SHALLOW);
          } else {
            tgtState.setHistory(State.HistoryType.DEEP);
          }
          targetIsHistoryPseudostate = true;
        } else {
          System.err.println("Ooops ... Transition target is undefined !");
          continue;
        }
      } else {
        System.err.println("Ooops ... Transition target is undefined !");
        continue;
      }


      // Initial transition
      if (src.getChild("Pseudostate", umlns) != null) {
        // An initial transition from any pseudostate source only marks its target as default and
        // produces no Transition. Target resolution above still runs first, so a history target
        // gets its marker as well.
        stateMap.get(tgtId).setDefault();
        continue;
      }

      String srcId = null;
      if (src.getChild("SimpleState", umlns) != null) {
        srcId = src.getChild("SimpleState", umlns).getAttributeValue("xmi.idref");
      } else if (src.getChild("CompositeState", umlns) != null) {
        srcId = src.getChild("CompositeState", umlns).getAttributeValue("xmi.idref");
      } else {
        System.err.println("Ooops ... Transition source is undefined !");
        continue;
      }

      Transition transition = new Transition(stateMap.get(srcId), stateMap.get(tgtId));
      transitions.add(transition);
      // The transition gets its own [HS] marker in addition to the history marker on the target
      // state.
      if (targetIsHistoryPseudostate) {
        transition.setHistory();
      }

      Element trigger;
      // A trigger is either a signal event, stored by its name, or a time event, stored by its
      // TimeExpression body; any other trigger kind leaves the transition without one.
      if ((trigger = trans.getChild("Transition.trigger", umlns)) != null) {
        if (trigger.getChild("SignalEvent", umlns) != null) {
          Element event = events.get(trigger.getChild("SignalEvent", umlns).getAttributeValue("xmi.idref"));
          transition.setEvent(event.getAttributeValue("name"));
        } else if (trigger.getChild("TimeEvent", umlns) != null) {
          Element event = events.get(trigger.getChild("TimeEvent", umlns).getAttributeValue("xmi.idref"));
          transition.setTimeExpression(event
              .getChild("TimeEvent.when", umlns)
              .getChild("TimeExpression", umlns)
              .getAttributeValue("body"));
        }
      }

      Element effectElem;
      // Only a CallAction effect is read, and other effect element kinds are ignored.
      if ((effectElem = trans.getChild("Transition.effect", umlns)) != null && effectElem.getChild("CallAction", umlns) != null ) {
        String effect = effectElem
                          .getChild("CallAction", umlns)
                          .getChild("Action.script", umlns)
                          .getChild("ActionExpression", umlns)
                          .getAttributeValue("body");
        transition.setEffect(effect);
      }

      Element guardElem;
      // The guard's BooleanExpression body is stored verbatim, so a body of x > 0 prints as C: x >
      // 0.
      if ((guardElem = trans.getChild("Transition.guard", umlns)) != null) {
        String guard = guardElem
                       .getChild("Guard", umlns)
                       .getChild("Guard.expression", umlns)
                       .getChild("BooleanExpression", umlns)
                       .getAttributeValue("body");
        transition.setGuard(guard);
      }
    }
  }

  private State processCompositeState(Element elem) {
    // Spaces are stripped so that the name prints as one token, for example Door Open becomes
    // DoorOpen.
    String name = elem.getAttributeValue("name").replaceAll(" ", "");
    String id = elem.getAttributeValue("xmi.id");

    State cstate = new State(name);

    // The state is registered before its children are visited, so every parent is in stateMap
    // ahead of its descendants.
    stateMap.put(id, cstate);

    // Requires the isConcurrent attribute, and only the exact value true makes the state
    // concurrent.
    boolean isConcurrent = elem.getAttributeValue("isConcurrent").equals("true");

    if (elem.getChild("CompositeState.subvertex", umlns) != null) {
      for (Object obj : elem.getChild("CompositeState.subvertex", umlns).getChildren()) {
        if ((obj instanceof Element) && ((Element)obj).getName().equals("CompositeState")) {
          State child = processCompositeState((Element)obj);
          cstate.getChildren().add(child);
          child.setParent(cstate);
          // In a concurrent state each composite child is a region, so every one is marked both
          // concurrent and default; simple children of a concurrent state get neither mark.
          if (isConcurrent) {
            child.setConcurrent();
            child.setDefault();
          }
        } else if ((obj instanceof Element) && ((Element)obj).getName().equals("SimpleState")) {
          State child = processSimpleState((Element)obj);
          cstate.getChildren().add(child);
          child.setParent(cstate);
        } else if ((obj instanceof Element) && ((Element)obj).getName().equals("Pseudostate")) {
          Element pseudo = (Element)obj;
          // Other pseudostates, such as initial ones, are not recorded here because they only
          // matter as transition sources.
          if (pseudo.getAttributeValue("kind").equals("shallowHistory") || pseudo.getAttributeValue("kind").equals("deepHistory")) {
            historyMap.put(pseudo.getAttributeValue("xmi.id"), pseudo);
          }
        }
      }
    }

    // If there's only a single child state contained in this composite state, then this child
    // is implicitly set as default
    if (cstate.getChildren().size() == 1) {
      // Only simple and composite children were added to the set, so an initial pseudostate beside
      // a single state does not stop that state from becoming default.
      cstate.getChildren().iterator().next().setDefault();
    }

    processActions(elem, cstate);

    return cstate;
  }

  private State processSimpleState(Element elem) {
    String name = elem.getAttributeValue("name").replaceAll(" ","");
    String id = elem.getAttributeValue("xmi.id");

    State state = new State(name);

    stateMap.put(id, state);

    processActions(elem, state);

    return state;
  }

  private void processActions(Element elem, State state) {
    Element hook = elem.getChild("State.entry", umlns);
    if (hook != null) {
      // Inside an ActionSequence only the UninterpretedAction children are read, in document
      // order, each one adding an entry line; a lone action may be either an UninterpretedAction
      // or a CallAction.
      if (hook.getChild("ActionSequence", umlns) != null) {
        hook = hook.getChild("ActionSequence", umlns).getChild("ActionSequence.action", umlns);
        for (Object oChild : hook.getChildren("UninterpretedAction", umlns)) {
          state.addEntryActionExpression(getActionExpression((Element) oChild));
        }
      } else {
        String expression;

        if (hook.getChild("UninterpretedAction", umlns) != null) {
          expression = getActionExpression(hook.getChild("UninterpretedAction", umlns));
        } else {
          // Without an UninterpretedAction, a CallAction is assumed. getActionExpression then
          // receives null if neither is present, and ends the process.
          expression = getActionExpression(hook.getChild("CallAction", umlns));
        }
        state.addEntryActionExpression(expression);
      }
    }
    hook = elem.getChild("State.exit", umlns);
    if (hook != null) {
      if (hook.getChild("ActionSequence", umlns) != null) {
        hook = hook.getChild("ActionSequence", umlns).getChild("ActionSequence.action", umlns);
        for (Object oChild : hook.getChildren("UninterpretedAction", umlns)) {
          state.addExitActionExpression(getActionExpression((Element) oChild));
        }
        // Returns early because the single-action branch below is the alternative to a sequence.
        return;
      }

      String expression;

      if (hook.getChild("UninterpretedAction", umlns) != null) {
        expression = getActionExpression(hook.getChild("UninterpretedAction", umlns));
      } else {
        expression = getActionExpression(hook.getChild("CallAction", umlns));
      }
      state.addExitActionExpression(expression);
    }
  }

  /**
   * Returns the ActionExpression body of a CallAction or UninterpretedAction. A missing element
   * or any other element name ends the process with status -1.
   */
  private String getActionExpression(Element elem) {
    String expression = null;

    if (elem == null || (!elem.getName().equals("CallAction") && !elem.getName().equals("UninterpretedAction"))) {
      System.err.println("Something wrong the action/effect specification!");
      System.exit(-1);
    } else {
      // Both accepted kinds share the path Action.script, ActionExpression, body.
      expression = elem
                       .getChild("Action.script", umlns)
                       .getChild("ActionExpression", umlns)
                       .getAttributeValue("body");
    }
    return expression;
  }

  public static void main(String[] args) throws Exception {
    // All parsing and printing happen inside the constructor, and the instance itself is not used
    // afterwards.
    new Transformer(args[0]);
  }

}
