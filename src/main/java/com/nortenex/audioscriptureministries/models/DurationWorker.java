/*
 * Background WorkManager job that takes a node identifier from its input data, sums the durations
 * of the leaves under that node, and stores the total on it.
 */
package com.nortenex.audioscriptureministries.models;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.nortenex.audioscriptureministries.DataController;

import io.realm.RealmList;

public class DurationWorker extends Worker {


    public DurationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data myData = getInputData();
        int myInt = myData.getInt("Identifier", 0);
        // An identifier of zero or below, including the default 0 when the key is absent, ends the
        // job with failure.
        if (myInt > 0) {
            HUMNode node = new DataController().humNode(myInt);
            Long nodeDuration = calcChildren(node);
            node.setDuration(nodeDuration);
            return Result.success();
        }
        return Result.failure();
    }

    private Long calcChildren(HUMNode nodeIn) {
        RealmList<HUMNode> children = nodeIn.getChildren();
        Long returnLong = 0L;
        // A leaf gives its own duration, and an inner node's own value is ignored; for example,
        // leaf children of 30 and 45 give 75.
        if (children.isEmpty()) {
            returnLong = nodeIn.getDurationValue();
        } else {
            for (HUMNode child : children) {
                returnLong += calcChildren(child);
            }
        }
        return returnLong;
    }
}
