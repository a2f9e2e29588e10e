/*
 * Marker interface extending EventListener, with no methods.
 */
package jp.co.mellenex.grimms;

import java.util.EventListener;

public interface SimpleListener extends EventListener {
}
