package net.velvator.iasoft.mailru;

/**
 * Класс, представляющий пользователя.
 */
public class User
{
    /**
     * Инициализирует экземпляр класса, представляющего пользователя.
     * 
     * @param login Логин пользователя.
     * @param domain Домен пользователя.
     */
    public User(String login, Domain domain)
    {
        // Neither argument is checked here. A null domain first fails in toString.
        this.login = login;
        this.domain = domain;
    }

    public String getLogin()
    {
        return login;
    }

    public Domain getDomain()
    {
        return domain;
    }

    public String getBlogURL()
    {
        return Blogs.getBlogURL(this);
    }

    @Override
    public String toString()
    {
        // Joins the login and domain.getDomain() with '@'.
        return login + '@' + domain.getDomain();
    }

    private final String login;
    private final Domain domain;
}
