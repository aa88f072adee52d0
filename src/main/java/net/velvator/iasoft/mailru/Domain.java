package net.velvator.iasoft.mailru;

public enum Domain {
    /**
     * Domain mail.ru
     */
    MAIL("mail"),
    /**
     * Domain inbox.ru
     */
    INBOX("inbox"),
    /**
     * Domain list.ru
     */
    LIST("list"),
    /**
     * Domain bk.ru
     */
    BK("bk");

    private final String domain;
    private final String blogDomain;

    /**
     * The full domain is the blog name plus ".ru", e.g. "bk" gives "bk.ru".
     */
    Domain(String blogDomain) {
        this.blogDomain = blogDomain;
        this.domain = blogDomain + ".ru";
    }

    /**
     * Gets the domain name to use with {@link Blogs} class.
     * 
     * @return - blog domain name.
     */
    public String getBlogDomain() {
        return blogDomain;
    }

    @Override
    public String toString() {
        // Returns the full domain, so printed Domain.values() lists names like "mail.ru".
        return domain;
    }

    /**
     * Gets domain name
     * 
     * @return - generic domain name.
     */
    public String getDomain() {
        return domain;
    }

}
