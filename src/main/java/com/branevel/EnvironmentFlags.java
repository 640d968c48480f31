package com.branevel;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Named on/off flags of the environment, kept by {@link CleanupJob}.
 */
final class EnvironmentFlags implements Serializable {

    private static final long serialVersionUID = 1L;

    final HashMap<String, Boolean> flags = new HashMap<String, Boolean>();
}
