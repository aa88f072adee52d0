package net.velvator.iasoft.mailru;

import java.io.FileNotFoundException;

/**
 * Исключение, генерируемое в случае отсутствия запрашиваемой страницы.
 */
public class PageNotFoundException
    extends FileNotFoundException
{
    /**
     * Subclasses FileNotFoundException, so handlers for IOException also catch it.
     */
    public PageNotFoundException(String message)
    {
        super(message);
    }
}
