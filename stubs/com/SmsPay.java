package com;

/**
 * Stand-in for the payment SDK's result listener (outside code that cannot be had). The SDK
 * calls handleCommand with 1 when a payment went through and any other value when it did not.
 */
public interface SmsPay {
	void handleCommand(int result);
}
