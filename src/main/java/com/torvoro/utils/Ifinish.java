/*
 * Callback that reports a completion flag along with a message.
 */
package com.torvoro.utils;

public interface Ifinish
{
void finish(boolean isfinish,String Message);
}
