/*
 * Plain data holder whose public fields, a site's name, URL, icon, summary, social links and
 * package name, are filled by the constructor and then read directly.
 */
package com.valdaza.apps.rom.installer.manifests.types;

/**
 * A sponsored website listed in the master manifest.
 */
public class SponsoredWebsite {
    public String name, url, iconUrl, summary, twitterUrl, googlePlusUrl, facebookUrl, youtubeUrl, packageName;

    public SponsoredWebsite(String webname, String weburl, String webIconUrl, String websummary, String webTwitterUrl, String webGooglePlusUrl, String webFacebookUrl, String webYouTubeUrl, String webPackageName) {
        name = webname;
        url = weburl;
        iconUrl = webIconUrl;
        summary = websummary;
        twitterUrl = webTwitterUrl;
        googlePlusUrl = webGooglePlusUrl;
        facebookUrl = webFacebookUrl;
        youtubeUrl = webYouTubeUrl;
        packageName = webPackageName;
    }
}
