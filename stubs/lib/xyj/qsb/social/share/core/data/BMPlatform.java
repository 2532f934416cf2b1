// Stand-in for the share SDK's platforms (lib.xyj.qsb.social.share), each with the name the share panel shows.
package lib.xyj.qsb.social.share.core.data;

public enum BMPlatform {
    PLATFORM_WECHAT("微信"), PLATFORM_WECHATMOMENTS("朋友圈"), PLATFORM_SINAWEIBO("新浪微博"), PLATFORM_RENN("人人网"),
    PLATFORM_TENCENTWEIBO("腾讯微博"), PLATFORM_QQ("QQ"), PLATFORM_QZONE("QQ空间");

    private final String label;

    BMPlatform(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
