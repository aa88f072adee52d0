package net.velvator.iasoft.mailru;

/**
 * Исключение, генерируемое в случае проблем со сканированием блога.
 */
public class ScanningException
    extends Exception
{
    /**
     * A checked exception, so scanBlog must declare it.
     */
    public ScanningException(String message)
    {
        super(message);
    }
}
