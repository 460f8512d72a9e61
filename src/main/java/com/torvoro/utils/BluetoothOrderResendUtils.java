/*
 * Repeats a send through the OrderResend callback until isSend reports true or the shared indx
 * counter reaches maxInda. It then calls finish with true if delivery never succeeded, and resets
 * indx to 1. orderResendThread runs this on a background thread and ignores calls while one is
 * active. orderResend blocks the caller and calls start first.
 */
package com.torvoro.utils;

public class BluetoothOrderResendUtils {
	Thread thread;
	int indx = 1;
	public int maxInda = 4;
	private int sleepTime = 2000;

	public void orderResendThread(final OrderResend orderResend) {
		if (orderResend == null)
			return;
		else {
			if (thread != null)
				return;
		}
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
				// With the defaults, indx starts at 1 and maxInda is 4, so there are at most 3
				// sends. Waits after them are 2000, 4000 and 6000 ms.
				while (!orderResend.isSend()) {
					if (indx >= maxInda)
						break;
					orderResend.send();
					try {
						Thread.sleep(indx * sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					indx++;
				}
				orderResend.finish(!orderResend.isSend());
				indx = 1;
				thread = null;
			}
		});
		thread.start();
	}

	public void orderResend(OrderResend orderResend) {
		if (orderResend == null)
			return;
		orderResend.start();
		while (!orderResend.isSend()) {
			if (indx >= maxInda)
				break;
			orderResend.send();
			try {
				// Waits grow by a fixed 1000 ms per attempt, so 1, 2 and 3 s with the defaults;
				// sleepTime is not used here.
				Thread.sleep(indx * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			indx++;
		}

		orderResend.finish(!orderResend.isSend());
		indx = 1;
	}

	public interface OrderResend {
		void start();

		void send();

		boolean isSend();

		void finish(boolean isSend);
	}

	public int getSleepTime() {
		return sleepTime;
	}

	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

	public int getMaxInda() {
		return maxInda;
	}

	public void setMaxInda(int maxInda) {
		this.maxInda = maxInda;
	}

}
