// Stand-in for the Cosmic platform's like-filter hint (kd.bos.orm.query.LikeHint): where the % goes.
package kd.bos.orm.query;

public class LikeHint {
    private final boolean left;
    private final boolean right;

    public LikeHint(boolean appendLeftPercent, boolean appendRightPercent) {
        this.left = appendLeftPercent;
        this.right = appendRightPercent;
    }

    public boolean isAppendLeftPercent() {
        return left;
    }

    public boolean isAppendRightPercent() {
        return right;
    }
}
