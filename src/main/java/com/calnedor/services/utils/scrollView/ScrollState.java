package com.calnedor.services.utils.scrollView;

/**
 * How a touch moved the content: UP when the scroll position grew, DOWN when it shrank.
 */
public enum ScrollState {
    STOP, UP, DOWN
}
