/*
 * Subclass of CommonH5Activity that adds no fields or methods.
 */
package com.vallatia.h5_activity;

public class InnerH5Activity extends CommonH5Activity {
}
