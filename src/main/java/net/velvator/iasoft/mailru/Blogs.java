package net.velvator.iasoft.mailru;

public final class Blogs {
    public static final String BLOGS_URL_BASE = "http://blogs.mail.ru/";
    public static final String BLOGS_MOBILE_URL_BASE = "http://m.blogs.mail.ru/";

    public static final String BLOG_ENCODING = "windows-1251";

    private static final String HTTP_PREFIX = "http://";
    private static final String MOBILE_PREFIX = "m.";

    private Blogs() {
    };

    public static String getBlogStartURL(Domain domain) {
        return BLOGS_URL_BASE + domain.getBlogDomain() + '/';
    }

    public static String getBlogURL(String user, Domain domain) {
        return getBlogStartURL(domain) + user + '/';
    }

    public static String getBlogURL(User user) {
        return getBlogURL(user.getLogin(), user.getDomain());
    }

    public static boolean isMobileURL(String url) {
        return url.startsWith(BLOGS_MOBILE_URL_BASE);
    }

    public static String convertURLToMobile(String url) {
        return isMobileURL(url) ? url : new StringBuilder(url).insert(HTTP_PREFIX.length(), MOBILE_PREFIX).toString();
    }

    public static String convertURLToNormal(String url) {
        // Removes the two characters at index 7, reversing convertURLToMobile.
        return !isMobileURL(url) ? url : new StringBuilder(url).delete(HTTP_PREFIX.length(), HTTP_PREFIX.length() + MOBILE_PREFIX.length()).toString();
    }
}
