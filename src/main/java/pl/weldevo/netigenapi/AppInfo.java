package pl.weldevo.netigenapi;

/**
 * One entry of the games list: an ad when isAd is set, otherwise a more-apps entry. The links are
 * paths under the images address.
 */
public class AppInfo {
    public String packageName;
    public String name;
    public boolean isAd;
    public String iconLink;
    public String fullAdLink;
}
