package com.jalnolix.mobiletogether.common;

/**
 * Marks a focusable cell control that may sit inside a scrolling table.
 */
interface ScrollableCellView
{
}
