package com.selvezo.dsc.json;

import java.io.Serializable;

/**
 * Received from the server but not read by the app, so it has no fields; Gson ignores the
 * object's keys.
 */
public class FloorInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
