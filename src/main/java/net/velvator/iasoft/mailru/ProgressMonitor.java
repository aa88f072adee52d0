package net.velvator.iasoft.mailru;

import net.velvator.iasoft.time.TimeElapsed;

/**
 * Status that a running action exposes for polling. In the downloaders here, getValue never
 * exceeds getMaximumValue, and isInderterminate means the maximum is not known yet.
 */
public interface ProgressMonitor
{
    /**
     * Возвращает флаг, указывающий на то, что действие еще выполняется.
     * 
     * @return Флаг, указывающий на то, что действие еще выполняется.
     */
    boolean isInProgress();

    /**
     * Возвращает признак неопределенности прогресса действия.
     * 
     * @return {@code true} &mdash; если прогресс действия неопределен; {@code false} &mdash; если задан.
     */
    boolean isInderterminate();

    /**
     * Возвращает максимальное значение прогресса.
     * 
     * @return Максимальное значение прогресса.
     */
    int getMaximumValue();

    /**
     * Возвращает текущее значение прогресса.
     * 
     * @return Текущее значение прогресса.
     */
    int getValue();

    /**
     * Возвращает текущее время выполнения.
     * 
     * @return Текущее время выполнения.
     */
    TimeElapsed getTimeElapsed();

    /**
     * Возвращает статус выполнения.
     * 
     * @return Статус выполнения.
     */
    String getStatus();

    /**
     * Возвращает текущую страницу.
     * 
     * @return Текущая страница.
     */
    String getPage();

    /**
     * Возвращает произошедшую при выполнении ошибку.
     * 
     * @return Произошедшая при выполнении ошибка.
     */
    Throwable getError();

    /**
     * Отменяет выполнение.
     */
    void cancel();
}
