/*
 * Runs Transformer.main end to end on XMI statecharts and checks the text it prints. The input is
 * either the bundled example file or a temporary document built from state and transition
 * fragments. Before each test, standard output and error are redirected into in-memory buffers,
 * and afterwards they are put back, so assertions see exactly what the program printed. Platform
 * line separators are turned into \n before matching, so every expectation is written with \n.
 */
package ee.ut.statechart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TransformerTest {

  ByteArrayOutputStream out = new ByteArrayOutputStream();
  ByteArrayOutputStream err = new ByteArrayOutputStream();
  /**
   * These are the streams in place when the test object is built, before capture() replaces them,
   * which lets restore() reinstate them.
   */
  PrintStream stdout = System.out, stderr = System.err;

  @Before
  public void capture() {
    // Autoflush makes each println reach the buffer at once.
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
  }

  @After
  public void restore() {
    System.setOut(stdout);
    System.setErr(stderr);
  }

  /** Runs the program on a statechart whose top state holds the given subvertices and transitions. */
  String run(String subvertex, String transitions) throws Exception {
    File file = File.createTempFile("statechart", ".xmi");
    file.deleteOnExit();
    // Every given subvertex sits inside a non-concurrent composite named Top, so printed paths
    // read like Top.A, and all transitions are listed at state machine level.
    Files.writeString(file.toPath(), "<XMI xmlns:UML='org.omg.xmi.namespace.UML'><XMI.content><UML:Model>"
        + "<UML:Namespace.ownedElement><UML:StateMachine><UML:StateMachine.top>"
        + "<UML:CompositeState xmi.id='top' name='Top' isConcurrent='false'><UML:CompositeState.subvertex>"
        + subvertex + "</UML:CompositeState.subvertex></UML:CompositeState></UML:StateMachine.top>"
        + "<UML:StateMachine.transitions>" + transitions + "</UML:StateMachine.transitions>"
        + "</UML:StateMachine></UML:Namespace.ownedElement></UML:Model></XMI.content></XMI>");
    // The returned text is everything printed to the buffer so far, not only this run's output, so
    // repeated calls need out.reset() in between.
    Transformer.main(new String[] {file.getPath()});
    return out.toString();
  }

  /** A transition between the given source and target vertices. */
  static String transition(String srcKind, String src, String tgtKind, String tgt) {
    // The element kind in each idref must be given together with the id, for example Pseudostate
    // for a history vertex.
    return "<UML:Transition><UML:Transition.source><UML:" + srcKind + " xmi.idref='" + src + "'/></UML:Transition.source>"
        + "<UML:Transition.target><UML:" + tgtKind + " xmi.idref='" + tgt + "'/></UML:Transition.target></UML:Transition>";
  }

  @Test
  public void printsTheExample() throws Exception {
    Transformer.main(new String[] {"examples/vending.xmi"});
    // Normalising separators lets the expected text use \n on any platform.
    String text = out.toString().replace(System.lineSeparator(), "\n");
    // [DS] on the top state, the targets of initial transitions, a single child and each region
    // of a concurrent composite; [CS] on the regions; names lose their spaces.
    assertTrue(text, text.startsWith("STATECHART:\n"
        + "    Machine [DS]\n"
        + "        Idle [DS]\n"
        + "        WaitForChoice [HS]\n"
        + "            Browse [DS]\n"
        + "            Confirm\n"
        + "        Serve\n"
        + "            Cup [CS] [DS]\n"
        + "                DropCup [DS]\n"
        + "            Drink [CS] [DS]\n"
        + "                Pour [DS]\n"));
    assertTrue(text, text.contains("\nENTER:\n   N: Machine.Idle\n   O: showPrices()\n"));
    assertTrue(text, text.contains("\nENTER:\n   N: Machine.WaitForChoice.Browse\n   O: lightButtons()\n"
        + "      showCredit()\n"));
    // A state with both entry and exit actions keeps its exit actions.
    assertTrue(text, text.contains("\nEXIT:\n   S: Machine.WaitForChoice.Browse\n   O: hideCredit()\n"));
    assertTrue(text, text.contains("\nEXIT:\n   S: Machine.WaitForChoice.Confirm\n   O: darkenButtons()\n"));
    assertTrue(text, text.endsWith("\nTRANSITION:\n    S: Machine.Idle\n    N: Machine.WaitForChoice\n"
        + "    E: coin\n    O: addCredit()\n"
        + "\nTRANSITION:\n    S: Machine.WaitForChoice.Browse\n    N: Machine.WaitForChoice.Confirm\n"
        + "    C: credit >= price\n"
        + "\nTRANSITION:\n    S: Machine.WaitForChoice\n    N: Machine.Idle\n    T: after(30s)\n"
        + "\nTRANSITION:\n    S: Machine.WaitForChoice.Confirm\n    N: Machine.Serve\n"
        + "\nTRANSITION: [HS]\n    S: Machine.Serve\n    N: Machine.WaitForChoice\n    E: coin\n"));
  }

  @Test
  public void historyTargetMarksItsComposite() throws Exception {
    // Each pair holds a history kind and the marker its enclosing composite should get; the
    // transition into either kind is labelled [HS].
    for (String[] kind : new String[][] {{"shallowHistory", "[HS]"}, {"deepHistory", "[HS*]"}}) {
      // Without this reset the second iteration would also match text left over from the first.
      out.reset();
      String text = run("<UML:SimpleState xmi.id='a' name='A'/>"
          + "<UML:CompositeState xmi.id='c' name='C' isConcurrent='false'><UML:CompositeState.subvertex>"
          + "<UML:Pseudostate xmi.id='h' kind='" + kind[0] + "'/><UML:SimpleState xmi.id='b' name='B'/>"
          + "</UML:CompositeState.subvertex></UML:CompositeState>",
          transition("SimpleState", "a", "Pseudostate", "h")).replace(System.lineSeparator(), "\n");
      // C is a child of Top, so it is indented eight spaces and carries the marker from its
      // history child.
      assertTrue(text, text.contains("\n        C " + kind[1] + "\n"));
      // The transition targets the history pseudostate, but it is printed as entering the
      // composite C.
      assertTrue(text, text.contains("\nTRANSITION: [HS]\n    S: Top.A\n    N: Top.C\n"));
    }
  }

  @Test
  public void transitionWithAnUndefinedEndIsReportedAndSkipped() throws Exception {
    // Of the four transitions, only A to B has two ends the program accepts. Initial to final and
    // A to junction each fail on their target, and final to B fails on its source.
    String text = run("<UML:Pseudostate xmi.id='i' kind='initial'/><UML:SimpleState xmi.id='a' name='A'/>"
        + "<UML:SimpleState xmi.id='b' name='B'/><UML:FinalState xmi.id='f'/><UML:Pseudostate xmi.id='j' kind='junction'/>",
        transition("Pseudostate", "i", "FinalState", "f") + transition("SimpleState", "a", "Pseudostate", "j")
        + transition("SimpleState", "a", "SimpleState", "b") + transition("FinalState", "f", "SimpleState", "b"))
        .replace(System.lineSeparator(), "\n");
    // Only the A to B transition is printed, and it comes straight after the state tree ends at B.
    assertTrue(text, text.endsWith("\n        B\n\nTRANSITION:\n    S: Top.A\n    N: Top.B\n"));
    // The error lines follow the order of the transitions in the input, two target errors and then
    // one source error.
    assertEquals("Ooops ... Transition target is undefined !\n".repeat(2) + "Ooops ... Transition source is undefined !\n",
        err.toString().replace(System.lineSeparator(), "\n"));
  }
}
