/*
 * Runs one activation request on a background thread and reports the outcome to GameScreen only
 * through its static fields. The constructor starts the thread, and run makes up to three GET
 * attempts against a URL built from the Billing-Host application property. The response's hRet and
 * status values decide messageText, hasSavedGame, and whether saveFirstRun runs. Every exit path
 * sets loaded to true, so a waiting screen can treat messageText as final once loaded is true.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class ActivationTask implements Runnable {
	private final GameScreen state;

	/**
	 * Creating the object is enough to start the request, because the constructor starts the
	 * thread itself.
	 */
	public ActivationTask(GameScreen state) {
		this.state = state;
		new Thread(this).start();
	}

	public void run() {
		try {
			Thread.sleep(30);
		} catch (InterruptedException e1) {
		}
		String response = "";
		String url = "";
		// Both flags are cleared first, so readers see loaded as false until this run sets an
		// outcome.
		GameScreen.loaded = false;
		GameScreen.hasSavedGame = false;
		int maxtry = 3;
		for (int i = 0; i < maxtry; i++) {
			DataInputStream dis = null;
			HttpConnection conn = null;
			XConnection xconn = null;

			try {
				// The billing host comes from the application property Billing-Host, as the phone reads it
				// from the JAD.
				url = "http://" + DeviceScreen.midlet.getAppProperty("Billing-Host") + "/bizcontrol/OrderSingleGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_CP_SERVICE_ID&channelId=1000";

				Object localObject;
				xconn = new XConnection();
				if (url.startsWith("sms")) {
					localObject = xconn;

				} else {

					// Mode 3 is Connector.READ_WRITE.
					localObject = Connector.open(url, 3);
				}

				conn = (HttpConnection) localObject;

				conn.setRequestProperty("X-Online-Host", "gmp.i139.cn");
				conn.setRequestMethod("GET");

				if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
					int index = 0;
					int sum = 0;

					dis = new DataInputStream(conn.openDataInputStream());
					int globalLen = (int) conn.getLength();
					System.out.println("contentLength: "
							+ new StringBuffer().append(globalLen)
									.toString());
					// getLength returns -1 when the server sends no length, and an 8000-byte
					// buffer is used instead.
					if (globalLen == -1) {
						globalLen = 8000;
					}
					byte[] temp = new byte[globalLen];
					byte[] buffer = new byte[globalLen];
					// Chunks are appended to buffer at offset sum until read returns -1 or 0; for
					// example, reads of 500 and then -1 leave sum at 500.
					while (index >= 0) {
						index = dis.read(temp);
						if (index >= 0) {
							System.arraycopy(temp, 0, buffer, sum, index);
							sum += index;
							if (index == 0) {
								break;
							}
						} else {
							break;
						}
					}
					// store holds exactly sum bytes, and the String decodes them with the platform
					// default encoding.
					byte[] store = new byte[sum];
					System.arraycopy(buffer, 0, store, 0, sum);
					response = new String(store);
					conn.close();

					String hRet = GameScreen.extractValue(response,
							"hRet=", "\r");
					String status = GameScreen.extractValue(response,
							"status=", "\r");

					// 激活的用户
					if (!hRet.equals("")
							&& (hRet.equals("") || Integer.parseInt(hRet) == 0)) {
						try {
							Thread.sleep(5000);
						} catch (Exception e) {
						}
						// loaded is set last: the screen waiting on it writes the progress, which must
						// come after saveFirstRun has made the store anew.
						GameScreen.hasSavedGame = true;
						// Status 1301 returns before saveFirstRun, so firstRun keeps its value.
						if (status.equals("1301")) {
							GameScreen.messageText = "激活成功，本次激活不扣费。";
							GameScreen.loaded = true;
							return;
						}

						GameScreen.messageText = "激活成功!本业务10元。";
						GameScreen.saveFirstRun();
						GameScreen.firstRun = false;
						GameScreen.loaded = true;
						return;
					}
					// If the result is not accepted and this is not the third attempt, the loop
					// retries silently; the connection was already closed above.
					if (i != maxtry - 1) {
						continue;
					}
					// On the last attempt, a non-empty hRet maps a known status to its own message
					// and any other status to a generic failure. An empty hRet gives a separate
					// failure message.
					if (!hRet.equals("")) {
						GameScreen.loaded = true;
						GameScreen.hasSavedGame = false;
						if (status.equals("1874")) {
							GameScreen.messageText = "不支持此服务！";
							return;
						}
						if (status.equals("114")) {
							GameScreen.messageText = "暂停服务！";
							return;
						}
						if (status.equals("102")) {
							GameScreen.messageText = "用户停机！";
							return;
						}
						if (status.equals("103")) {
							GameScreen.messageText = "用户欠费！";
							return;
						}
						if (status.equals("105")) {
							GameScreen.messageText = "业务代码错误！";
							return;
						}
						if (status.equals("127")) {
							GameScreen.messageText = "余额不足！";
							return;
						}
						if (status.equals("115")) {
							GameScreen.messageText = "未订购该套餐！";
							return;
						}
						if (status.equals("1832")) {
							GameScreen.messageText = "该业务未上线！";
							return;
						}
						if (status.equals("1323")) {
							GameScreen.messageText = "未找到用户下载记录，请重新下载。";
							return;
						}
						GameScreen.messageText = "激活失败！";
						return;
					}
					GameScreen.loaded = true;
					GameScreen.hasSavedGame = false;
					GameScreen.messageText = "激活失败。";
					return;
				} else {
					// A non-200 response closes the connection and retries; only the third attempt
					// reports a network error.
					if (i != maxtry - 1) {
						conn.close();
						continue;
					}
					GameScreen.loaded = true;
					GameScreen.hasSavedGame = false;
					GameScreen.messageText = "网络连接错误!";
					return;
				}
			} catch (Exception e) {
				// Any exception, including a non-numeric hRet, ends all attempts at once with no
				// retry.
				GameScreen.loaded = true;
				GameScreen.hasSavedGame = false;
				GameScreen.messageText = "网络连接错误，请检查您的网络状态。";
				return;
			}
		}
	}

}
