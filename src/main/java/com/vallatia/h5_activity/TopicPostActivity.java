/*
 * Subclass of CommonH5Activity with an empty body and no overrides.
 */
package com.vallatia.h5_activity;

public class TopicPostActivity extends CommonH5Activity {
}
