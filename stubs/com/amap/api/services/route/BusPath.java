// Stand-in for the AMap search SDK (not served): a transit route. It parcels as a serialized object.
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class BusPath implements Parcelable, Serializable {
    private final List<BusStep> steps;
    private final long duration;
    private final float walkDistance, cost;

    BusPath(List<BusStep> steps, long duration, float walkDistance, float cost) {
        this.steps = steps;
        this.duration = duration;
        this.walkDistance = walkDistance;
        this.cost = cost;
    }

    public List<BusStep> getSteps() {
        return steps;
    }

    /** Seconds. */
    public long getDuration() {
        return duration;
    }

    /** Metres. */
    public float getWalkDistance() {
        return walkDistance;
    }

    /** Yuan. */
    public float getCost() {
        return cost;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parcelled by Java serialization, so all it holds must be Serializable; the SDK's BusPath
        // writes its fields one by one.
        out.writeSerializable(this);
    }

    public static final Creator<BusPath> CREATOR = new Creator<BusPath>() {
        @Override
        public BusPath createFromParcel(Parcel in) {
            return (BusPath) in.readSerializable();
        }

        @Override
        public BusPath[] newArray(int size) {
            return new BusPath[size];
        }
    };
}
