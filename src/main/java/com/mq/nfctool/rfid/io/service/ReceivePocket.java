/*
 * Declares an empty class with no fields or methods.
 */
package com.mq.nfctool.rfid.io.service;

public class ReceivePocket {
}
