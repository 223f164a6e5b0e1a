/*
 * Node of the printed state tree that holds a name, a parent, ordered children, concurrency,
 * default and history flags, and lists of entry and exit action expressions. The builder sets the
 * flags and links after construction, and the output methods read them. serialize prints the
 * subtree with markers, while serializeActions prints ENTER/EXIT blocks that use the dotted global
 * name.
 */
package ee.ut.statechart.meta;

import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class State {
  public static enum HistoryType {
    NONE,
    SHALLOW,
    DEEP;
  };

  String globalName = null;
  String name;
  State parent;
  /**
   * A LinkedHashSet keeps children in insertion order, so serialize prints them in the order they
   * were added.
   */
  Set<State> children;
  boolean concurrent = false;
  boolean defaultState = false;
  HistoryType history = HistoryType.NONE;
  List<String> entryActions = new LinkedList<String>();
  List<String> exitActions = new LinkedList<String>();

  public void setHistory(HistoryType history) {
    this.history = history;
  }

  public void addEntryActionExpression(String entryActionExpression) {
    entryActions.add(entryActionExpression);
  }

  public void addExitActionExpression(String exitActionExpression) {
    exitActions.add(exitActionExpression);
  }

  public boolean isDefault() {
    return defaultState;
  }

  public void setDefault() {
    defaultState = true;
  }

  public boolean isConcurrent() {
    return concurrent;
  }

  public void setConcurrent() {
    concurrent = true;
  }

  public State(String name) {
    this.name = name.replaceAll("\b", "_");
    children = new LinkedHashSet<State>();
  }

  public String getName() {
    return name;
  }

  public void setParent(State parent) {
    this.parent = parent;
  }

  public Set<State> getChildren() {
    return children;
  }

  /**
   * Each level adds four spaces of indent, and the markers are [CS] for concurrent, [DS] for
   * default, [HS] for shallow history and [HS*] for deep history.
   */
  public void serialize(PrintStream out, String indent) {
    out.print(indent + name);
    if (concurrent) {
      out.print(" [CS]");
    }
    if (isDefault()) {
      out.print(" [DS]");
    }
    if (history == HistoryType.SHALLOW) {
      out.print(" [HS]");
    } else if (history == HistoryType.DEEP) {
      out.print(" [HS*]");
    }
    out.println();
    for (State child : children) {
      child.serialize(out, indent + "    ");
    }
  }

  public String getGlobalName() {
    // Computed once and then cached, so the first call must come after the parent chain is
    // complete; child B of A under root Top gives Top.A.B.
    if (globalName == null) {
      if (parent == null) {
        globalName = name;
      } else {
        globalName = parent.getGlobalName() + "." + name;
      }
    }
    return globalName;
  }

  public void serializeActions(PrintStream out) {
    if (entryActions.size() > 0) {
      out.println();
      out.println("ENTER:");
      out.println("   N: " + getGlobalName());

      boolean firstIteration = true;
      // The first action goes on the O: line and later ones are aligned beneath it, so actions a
      // and b print as O: a with b indented under it.
      for (String entryActionExpression : entryActions) {
        if (firstIteration) {
          out.println("   O: " + entryActionExpression);
          firstIteration = false;
        } else {
          out.println("      " + entryActionExpression);
        }
      }
    }
    if (exitActions.size() > 0) {
      out.println();
      out.println("EXIT:");
      out.println("   S: " + getGlobalName());

      boolean firstIteration = true;
      for (String exitActionExpression : exitActions) {
        if (firstIteration) {
          out.println("   O: " + exitActionExpression);
          firstIteration = false;
        } else {
          out.println("      " + exitActionExpression);
        }
      }
    }
  }
}
