/*
 * Keeps one process-wide registry of Workflow objects keyed by workflow key, created on the first
 * getInstance call. putWorkflow adds or replaces an entry, getWorkflow and removeWorkflow log when
 * a key is absent, and removeInactive prunes keys the core API no longer reports as running.
 */
package com.jalnolix.mobiletogether.common;

import androidx.collection.LongSparseArray;

import java.util.HashSet;
import java.util.Set;

public class WorkflowManager {
    private static WorkflowManager instance;

    private final LongSparseArray<Workflow> workflows = new LongSparseArray<>();

    private WorkflowManager() {
    }

    public static WorkflowManager getInstance() {
        if (instance == null) {
            instance = new WorkflowManager();
        }

        return instance;
    }

    /**
     * Example: with stored keys 0, 5 and 7 and running keys {5}, only 7 is removed. If the API
     * returns null, every stored key except 0 is removed.
     */
    void removeInactive() {
        long[] workflowKeys = new MobileTogetherCoreAPI(0).GetRunningSolutionWorkflowKeys();
        Set<Long> toBeRemoved = new HashSet<>();

        for (int i = 0; i < workflows.size(); ++i)
            toBeRemoved.add(workflows.keyAt(i));

        if (workflowKeys != null) {
            for (long key : workflowKeys)
                toBeRemoved.remove(key);
        }

        for (long key : toBeRemoved) {
            // The workflow with key zero is never removed here
            if (key != 0)
                removeWorkflow(key);
        }
    }

    /**
     * Returns null for an unknown key after logging it.
     */
    Workflow getWorkflow(long workflowKey) {
        Workflow w = workflows.get(workflowKey);

        if (w == null)
            MobileTogetherActivityBase.LogE("MobileTogetherWorkflowManager", "GetWorkflow: Workflow " + workflowKey + " is not present");
        return w;
    }

    public void putWorkflow(long workflowKey, Workflow w) {
        workflows.put(workflowKey, w);
    }

    void removeWorkflow(long workflowKey) {
        Workflow w = workflows.get(workflowKey);

        workflows.remove(workflowKey);

        if (w == null)
            MobileTogetherActivityBase.LogE("MobileTogetherWorkflow", "RemoveWorkflow: Workflow " + workflowKey + " is not present");
    }
}
