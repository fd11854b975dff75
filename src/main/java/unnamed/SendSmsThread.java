/*
 * Sends the chain of paid messages for one purchase id on its own thread, then applies the
 * purchase once all have gone out. Progress is the stored upgrade counter for that id and is saved
 * after each message, so a failed run resumes where it stopped.
 */
package unnamed;

/**
 * Background worker that sends the messages required for a purchase one after
 * another, records the sending progress, and applies the purchase once all
 * messages are delivered.
 */
final class SendSmsThread extends Thread {

	int smsId;
	int sent;//当前已发送数量
	int total;//一共要发送的次数  

	final private GameCanvas owner;
	
	public SendSmsThread(GameCanvas o, int id) {
		owner = o;
		owner.loadSettings();//读取游戏数据
		smsId = 100 + id;
		total = owner.hud.getMessageCount(smsId);
		// Resumes from the saved count: with total 3 and a stored 1, run sends messages 2 and 3.
		sent = GameCanvas.getUpgradeLevels(owner)[id];
	}
	
	public final synchronized void run() {
		try {
			for (int a = 0; sent < total;) {
				// A false return or any exception shows the failure popup and leaves the saved
				// count as it is.
				if (!owner.hud.sendMessage(smsId, sent + 1, true)) {
					throw new Exception();
				}
				sent++;
				GameCanvas.getUpgradeLevels(owner)[smsId - 100]++;
				owner.saveSettings();
			}
		} catch (Exception ex) {
			owner.showPopup("发送失败", 1);
			return;
		}
		if (sent >= total) {
			switch (smsId - 100) {
			case 0:
				GameCanvas.setSmsCredits(owner, (byte) 1);//开始
				owner.script.paused = false;
				break;
			case 1:
				owner.skillLevels[0]++;
				// Ids 1 to 6 reset their counter so the next purchase starts again from the first
				// message.
				GameCanvas.getUpgradeLevels(owner)[1] = 0;
				GameCanvas.hero.recalcStats();
				break;
			case 2:
				owner.skillLevels[1]++;
				GameCanvas.getUpgradeLevels(owner)[2] = 0;
				break;
			case 3:
				owner.skillLevels[2]++;
				GameCanvas.getUpgradeLevels(owner)[3] = 0;
				GameCanvas.hero.recalcStats();
				break;
			case 4:
				owner.skillLevels[3]++;
				GameCanvas.getUpgradeLevels(owner)[4] = 0;
				GameCanvas.hero.recalcStats();
				break;
			case 5:
				owner.skillLevels[4]++;
				GameCanvas.getUpgradeLevels(owner)[5] = 0;
				break;
			case 6:
				GameCanvas.hero.respawn();
				GameCanvas.getUpgradeLevels(owner)[6] = 0;
				break;
			}
			owner.saveSettings();
			owner.showPopup("发送成功", 2);
		} else {
			owner.showPopup("发送失败", 1);
		}
	}
	
}
