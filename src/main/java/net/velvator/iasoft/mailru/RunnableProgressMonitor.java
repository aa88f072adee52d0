/*
 * Lets one object both run a download and report its progress.
 */
package net.velvator.iasoft.mailru;

public interface RunnableProgressMonitor
    extends Runnable, ProgressMonitor
{

}
