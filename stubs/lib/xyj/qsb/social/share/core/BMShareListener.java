// Stand-in for the share SDK's listener (lib.xyj.qsb.social.share): told how a share on one platform went.
package lib.xyj.qsb.social.share.core;

public abstract class BMShareListener {

    public abstract void onPreShare();

    public abstract void onSuccess();

    public abstract void onError(ErrorInfo error);

    public abstract void onCancel();
}
