/*
 * One transition between two states, with an optional event or time trigger, guard, effect and
 * history flag, filled by setters after construction and printed as a TRANSITION block.
 */
package ee.ut.statechart.meta;

import java.io.PrintStream;

public class Transition {
  State src, tgt;
  String eventName, timeExpression, effect, guard;
  boolean history = false;

  public Transition(State src, State tgt) {
    this.src = src;
    this.tgt = tgt;
  }

  public State getSrc() {
    return src;
  }

  public State getTgt() {
    return tgt;
  }

  public void serialize(PrintStream out) {
    out.print("TRANSITION:");
    // [HS] marks a transition whose target was reached through a history pseudostate.
    if (history) {
      out.println(" [HS]");
    } else {
      out.println();
    }
    out.println("    S: " + src.getGlobalName());
    out.println("    N: " + tgt.getGlobalName());
    // An event name takes precedence over a time expression, so at most one of E: and T: is
    // printed.
    if (eventName != null) {
      out.println("    E: " + eventName);
    } else if (timeExpression != null) {
      out.println("    T: " + timeExpression);
    }
    if (guard != null) {
      out.println("    C: " + guard);
    }
    if (effect != null) {
      out.println("    O: " + effect);
    }
  }

  public void setEvent(String eventName) {
    this.eventName = eventName;
  }

  public void setTimeExpression(String timeExpression) {
    this.timeExpression = timeExpression;
  }
  
  public void setEffect(String effect) {
    this.effect = effect;
  }
  
  public void setGuard(String guard) {
    this.guard = guard;
  }
  
  public void setHistory() {
    this.history = true;
  }
}
