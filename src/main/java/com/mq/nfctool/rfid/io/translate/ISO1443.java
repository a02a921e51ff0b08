/*
 * Empty class that declares no fields or methods.
 */
package com.mq.nfctool.rfid.io.translate;

public class ISO1443 {
}
