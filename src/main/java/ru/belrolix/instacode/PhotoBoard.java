/*
 * Builds guide grids for a photo. The constructor picks the first axis whose profile and reference
 * are both supported, then rescales that reference's frame grid to each supported axis, including
 * its own, by depth span and width. grid and guide read these precomputed grids and return null
 * for axes left unset.
 */
package ru.belrolix.instacode;

/** Grids for each supported photo axis, derived from the frame of the first supported
 *  reference; an axis whose reference faces the other way is placed on the opposite side. */
final class PhotoBoard {
    final PhotoProfile profile;
    final PhotoProfile.Grid[] grids;
    final int baseAxis;
    final PhotoReference source;

    PhotoBoard(PhotoProfile profile, PhotoReference[] refs) {
        this.profile = profile;
        grids = new PhotoProfile.Grid[profile.axes.size()];
        // base stays -1 when no axis qualifies, leaving every grid null.
        int base = -1;
        for (int i = 0; i < grids.length; i++)
            if (profile.axes.get(i).supported() && refs != null && i < refs.length
                    && refs[i] != null && refs[i].supported()) {
                base = i;
                break;
            }
        baseAxis = base;
        source = baseAxis < 0 ? null : refs[baseAxis];
        if (source == null) return;

        PhotoProfile.Axis sourceAxis = profile.axes.get(baseAxis);
        PhotoProfile.Grid anchor = source.frame().grid;
        float sourceDepth = sourceAxis.spaces[sourceAxis.count - 1]
                - sourceAxis.spaces[0];
        for (int i = 0; i < grids.length; i++) {
            PhotoProfile.Axis axis = profile.axes.get(i);
            PhotoReference ref = i < refs.length ? refs[i] : null;
            if (!axis.supported() || ref == null || !ref.supported()) continue;
            // Depth is expressed as a fraction of the source axis span: with source spaces 0 to 10
            // and axis spaces 2 to 8, front is 0.2 and back 0.8.
            float front = (axis.spaces[0] - sourceAxis.spaces[0]) / sourceDepth;
            float back = (axis.spaces[axis.count - 1] - sourceAxis.spaces[0])
                    / sourceDepth;
            boolean dir = ref.fullY > ref.zeroY;
            boolean sourceDir = source.fullY > source.zeroY;
            boolean same = dir == sourceDir;
            // Width fraction: an axis width of 4 against a source width of 5 gives full 0.8 when
            // directions agree, or zero 1 and full 0.2 when the reference faces the other way.
            float zero = same ? 0f : 1f;
            float full = (same ? 1 : -1) * axis.width / sourceAxis.width + zero;
            float[] p0 = anchor.point(front, zero);
            float[] p1 = anchor.point(back, zero);
            float[] p2 = anchor.point(front, full);
            grids[i] = new PhotoProfile.Grid(new float[]{
                    p0[0], p0[1], p1[0], p1[1], p2[0], p2[1]});
        }
    }

    boolean supported(int axis) {
        return axis >= 0 && axis < grids.length && grids[axis] != null
                && grids[axis].valid();
    }

    PhotoProfile.Grid grid(int axis) {
        return supported(axis) ? grids[axis] : null;
    }

    float[] guide(int axis, int level) {
        // The axis index must be valid for profile.axes, because it is read before the grid check.
        // The level must index profileAxis.depths.
        PhotoProfile.Axis profileAxis = profile.axes.get(axis);
        PhotoProfile.Grid g = grid(axis);
        if (g == null) return null;
        float v = profileAxis.depths[level] / profileAxis.width;
        // The guide line runs 6% past both ends of the depth range, from -0.06 to 1.06.
        float[] a = g.point(-0.06f, v), b = g.point(1.06f, v);
        return new float[]{a[0], a[1], b[0], b[1]};
    }
}
