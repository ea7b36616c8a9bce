// Stand-in for the removed OMA DRM v1 constraint info (android.drm.mobile1.DrmConstraintInfo): whether a right has no limits.
package android.drm.mobile1;

public class DrmConstraintInfo {
    private final boolean mNoConstraint;

    public DrmConstraintInfo(boolean noConstraint) {
        mNoConstraint = noConstraint;
    }

    /** True when the right is not limited by count, dates or interval. */
    public boolean isNoConstraint() {
        return mNoConstraint;
    }
}
