/*
 * Prints a blueprint as an indented tree that starts at the blank state, then lists each
 * execution's bindings with their field values. processState and processAction call each other: a
 * state expands its child actions, and an action expands the child states it reaches under each
 * execution id. The two processed lists are shared by the whole walk, so each id is expanded once
 * and a repeat prints only its id, which also stops cycles. Binding headers go to System.out,
 * while field lines go to the given stream.
 */
package com.peldaria.blueprint.utils;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.NavigationAction;
import com.peldaria.aitestgen.NavigationState;
import com.peldaria.aitestgen.SubAction;
import com.peldaria.aitestgen.execution.Execution;
import com.peldaria.blueprint.model.ExpectedReactions;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;

public class ShowBlueprint {

    private final BaseBlueprint base;
    private final PrintStream out;
    /**
     * Neither list is ever cleared, so a second print call finds the blank state already seen and
     * prints only its id.
     */
    public final ArrayList<Integer> processedAction;
    public final ArrayList<Integer> processedStates;

    public ShowBlueprint(BaseBlueprint bb, PrintStream theOS) {
        base = bb;
        out = theOS;
        processedAction = new ArrayList<>();
        processedStates = new ArrayList<>();
    }

    public void print() {

        NavigationState blank = base.blankState;
        processState(blank, 0);
        for (int execution : base.getExecutionIds()) {
            Execution exe = base.getExecution(execution);
            System.out.println("Binding for Execution " + exe.name);
            // Bindings are read page by page, from 0 to maxBindingPages("") minus one, and each
            // binding's state is looked up by id to get its name.
            int size = exe.maxBindingPages("");
            for (int i = 0; i < size; i++) {
                ArrayList<NavigationState> bindings = exe.getBindings(i, "");
                for (NavigationState binding : bindings) {
                    NavigationState ns = base.getState(binding.id);
                    System.out.println("\tState " + ns.name);

                    for (SubAction field : binding.fields) {
                        if (field.value != null) {
                            out.println("\t\t" + field.type + ": " + field.name + " = " + field.value);
                        } else {
                            out.println("\t\t" + field.type + ": " + field.name + " = " + field.values);
                        }
                    }
                    out.println();

                }

            }

            out.println();

        }
    }

    private void processAction(NavigationAction action, int tab) {
        int id = action.id;
        // Writes tab pairs of spaces, so tab 2 gives four; a child state at the same tab gets one
        // more pair from processState.
        for (int i = tab - 1; i >= 0; i--) {
            out.print("  ");
        }
        out.print("Action: " + id + " " + action.actionJS);

        if (!action.steps.isEmpty()) {
            for (SubAction f : action.steps) {
                if (f.value != null) {
                    out.print(f.value + " = " + f.values);
                }

            }
        }
        out.println();

        if (!processedAction.contains(id)) {
            processedAction.add(id);
            for (int executionId : base.getExecutionIds()) {
                ExpectedReactions er = action.getChildStates(executionId);
                // Children from every execution land at one depth; an id found under several
                // executions is expanded once and then shown as a repeat.
                for (int child : er.states.keySet()) {
                    NavigationState ns = base.getState(child);
                    // A state id missing from the blueprint is printed alone.
                    if (ns == null) {
                        System.out.println(child);
                    } else {
                        processState(ns, tab);
                    }
                }
            }
        }

    }

    private void processState(NavigationState state, int tab) {
        for (int i = tab - 1; i >= 0; i--) {
            out.print("  ");
        }
        out.print("  ");
        int id = state.id;

        if (!processedStates.contains(id)) {
            out.println("State: " + id + " " + state.nameVariants);
            processedStates.add(id);
            for (HashSet<Integer> children : state.getChildActions().values()) {
                for (Integer child : children) {
                    // Child actions go two levels deeper, so each action sits one pair of spaces
                    // right of its state.
                    processAction(base.getAction(child), tab + 2);
                }

            }

        } else {
            out.println("State: " + id);
        }

    }

}
