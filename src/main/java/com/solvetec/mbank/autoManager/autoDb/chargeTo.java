/*
 * Empty marker interface that declares no methods or constants.
 */
package com.solvetec.mbank.autoManager.autoDb;

public interface chargeTo {
}
