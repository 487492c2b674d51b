/*
 * Keeps the task table loaded from the TASK resource as int arrays keyed by id, with slot 26 a
 * status bitfield that the other methods read and change. activateTask, suspendTask, cancelTask
 * and finishTask write status bits and call refreshSchedule, which either runs updateTasks at once
 * or schedules it. updateTasks re-checks completion through isTaskReady and run conditions through
 * canRun for every task, then refreshes TaskActor badges. loadTasks must run before any lookup,
 * and player must be set before activateTask or finishTask.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class TaskManager {
	/**
	 * Task id to int[27]: slots 0-24 come from the resource, 25 is a counter compared in canRun,
	 * and 26 holds the status.
	 */
	private static Hashtable tasks;

	/**
	 * 检测任务位
	 * 
	 * @param bit
	 *            任务位
	 * @return true 表示该位为1, false 表示该位为0
	 */
	static boolean hasBit16(int bit) {
		// The argument is the value tested, not a bit number: hasBit16(status) checks mask 16.
		return testBits(bit, 16);
	}

	static boolean hasBit4(int bit) {
		return testBits(bit, 4);
	}

	static boolean hasBit8(int bit) {
		return testBits(bit, 8);
	}

	static boolean hasBit32(int bit) {
		return testBits(bit, 32);
	}

	/**
	 * 设置任务状态
	 * 
	 * @param taskId
	 *            任务ID
	 * @param value
	 *            新状态; 为64时翻转状态的第7位, 否则保留旧值的第7位
	 */
	static void setStatus(int taskId, int value) {
		int[] task = getTaskData(taskId);
		if (task == null)
			return;

		// The new value replaces the whole status except bit 64, which is kept; e.g. old 68 (64|4)
		// with value 8 becomes 72, and value 64 on 68 gives 4.
		int tmpValue = task[26];
		boolean flagged = testBits(tmpValue, 64);
		if (value == 64) {
			// 翻转该位
			if (flagged)
				value = tmpValue & (~64);
			else
				value = tmpValue | 64;
		} else if (flagged)
			// 保持bit 7位与旧值相同
			value |= 64;

		task[26] = value;
	}

	/**
	 * 测试特定bit位的值
	 * 
	 * @param var
	 *            要测试的值
	 * @param bit
	 *            要测试的位
	 * @return true 表示二进制形式bit位的值为1
	 */
	private static boolean testBits(int var, int bit) {
		if ((var & bit) != 0)
			return true;

		return false;
	}

	static PlayerActor player;

	static boolean initialized = false;

	/** 从资源中载入任务列表 */
	static void loadTasks() {
		// Loads only once; later calls keep the existing table and its statuses.
		if (tasks == null) {
			tasks = new Hashtable();
			ResourceLoader2 rl = ResourceLoader2.getInstance();
			Hashtable taskRes = rl.getTable("TASK");
			for (Enumeration enumId = taskRes.keys(); enumId.hasMoreElements();) {
				String key = (String) enumId.nextElement();
				// taskID: taskInfo0,taskInfo1,~,taskInfo24;
				Integer taskId = new Integer(key);
				String taskInfo = (String) taskRes.get(key);
				// 26: 状态
				int[] task = new int[27];
				int[] sa = null;
				sa = ResourceLoader2.parseInts(taskInfo, 0, ",", 0);
				// Each entry needs at least 25 values for this copy; slot 25 starts at 0.
				System.arraycopy(sa, 0, task, 0, 25);
				// 初始状态为2
				task[26] = 2;
				// 添加进任务列表
				tasks.put(taskId, task);
			}
			rl.release("TASK");
		}
	}

	/**
	 * 取得任务数值
	 * 
	 * @param taskId
	 *            任务ID
	 * @param varIdx
	 *            要取得的数据的下标
	 * @return 该下标对应的数值, 未找到任务时返回-1
	 */
	static int getTaskValue(int taskId, int varIdx) {
		// An unknown task and a stored -1 both return -1.
		if (taskId < 0)
			return -1;

		int[] task = (int[]) tasks.get(new Integer(taskId));
		if (task == null) {
			// 未找到任务ID[taskId],忽略.
			return -1;
		} else {
			return (int) task[varIdx];
		}
	}

	/**
	 * 设置任务数值
	 * 
	 * @param taskId
	 *            任务ID
	 * @param varIdx
	 *            要设置的数据的下标
	 * @param value
	 *            数据的值
	 */
	static void setTaskValue(int taskId, int varIdx, int value) {
		int[] task = getTaskData(taskId);
		if (task != null)
			task[varIdx] = value;
	}

	/**
	 * 取得任务数据
	 * 
	 * @param taskId
	 *            任务ID
	 * @return 任务脚本数据列表
	 */
	static int[] getTaskData(int taskId) {
		return (int[]) tasks.get(new Integer(taskId));
	}

	/**
	 * 重置任务状态
	 */
	static void resetTasks() {
		player = null;
		// Only statuses go back to 2; counters and other slots keep their values.
		for (Enumeration enumId = tasks.keys(); enumId.hasMoreElements();) {
			setTaskValue(((Integer) enumId.nextElement()).intValue(), 26, 2);
		}
	}

	private static long nextCheckTime = 0;
	private static boolean checkPending = true;

	public static boolean stateLoaded = true;

	public static void refreshSchedule() {
		// During a script or after initialization the check runs at once; otherwise one check is
		// scheduled 1000 later in GameUtil.gameTime, and an already pending one is left alone.
		if (ScriptPlayer.isPlaying() || initialized) {
			checkPending = true;
			nextCheckTime = GameUtil.gameTime;
			updateTasks();
		} else if (!checkPending) {
			checkPending = true;
			nextCheckTime = GameUtil.gameTime + 1000;
		}
	}

	/** 更新任务状态 */
	public static void updateTasks() {
		if (!checkPending)
			return;

		if (tasks == null)
			return;

		// Each pass needs a pending request whose time has come, so repeated calls between
		// refreshes do nothing.
		if (GameUtil.gameTime < nextCheckTime)
			return;

		for (Enumeration enumId = tasks.keys(); enumId.hasMoreElements();) {
			Integer key = (Integer) enumId.nextElement();
			int taskId = key.intValue();
			int[] task = getTaskData(taskId);
			int status = task[26];
			int type = task[2];
			// Types 2 and 3 are checked while bit 2 or 16 is set, type 1 only while bit 2 is; a
			// ready task gets status 32.
			if (type == 3 && (status & 0x12) != 0) {
				// 检查是否达到指定条件
				if (isTaskReady(taskId)) {
					setStatus(taskId, 32);
				}
			} else if (type == 1 && (status & 2) != 0) {
				// 检查是否达到指定条件
				if (isTaskReady(taskId)) {
					setStatus(taskId, 32);
				}
			} else if (type == 2 && (status & 0x12) != 0) {
				// 检查是否达到指定条件
				if (isTaskReady(taskId)) {
					setStatus(taskId, 32);
				}
			}

			// 状态为4或8时, 按运行条件重新设置状态
			if ((status & 0xc) != 0) {
				if (canRun(taskId)) {
					setStatus(taskId, 8);
				} else {
					setStatus(taskId, 4);
				}
			}
		}

		// One pass per request; refreshSchedule must be called again for another.
		checkPending = false;
		TaskActor.updateAllBadges();
	}

	/** 指定的任务是否满足完成条件: 前置任务、物品、战斗次数都必须满足 */
	private static boolean isTaskReady(int taskId) {
		boolean rem = false;
		boolean mni = false;
		boolean lm = false;
		int[] task = getTaskData(taskId);
		// 检查前置任务是否完成
		int pre = task[5];
		int[] pretask = getTaskData(pre);

		// A non-negative prerequisite id must name a loaded task, whose bit 16 is then required.
		if (pre < 0 || (pretask[26] & 16) != 0) {
			rem = true;
		}

		int item = task[6];
		int n = task[7];
		// Item slot 6 with count slot 7; e.g. needing 3 of an item while holding 3 passes, since 3
		// > 3 is false.
		if (!(item >= 0 && n > PlayerActor.getItemCount(item))) {
			mni = true;
		}

		int fightId = task[3];// 战斗要求
		// Fight requirement uses id slot 3 and count slot 4; an id of 0 or less means none.
		if (fightId > 0) {
			int num = task[4];// 战斗次数要求
			int fnum = PlayerActor.getFightCount(fightId);
			if (fnum >= num) {
				lm = true;
			}
		} else
			lm = true;

		if (rem && mni && lm) {
			return true;
		}
		return false;
	}

	/** 指定的任务是否能够执行， 即检查运行条件：战斗次数、金钱、计数是否满足. */
	public static boolean canRun(int taskId) {
		boolean rem = false;
		boolean mni = false;
		boolean lm = false;

		int[] task = getTaskData(taskId);
		// Fight id 99 is special: canRun is true only if bit 8 is already set, and false
		// otherwise, because lm stays false.
		if (task[15] == 99) {
			int s = task[26];
			if ((s & 8) != 0) {
				return true;
			}
		} else {

			// 检查战斗次数是否符合要求
			int lvl = task[16];
			if (task[15] > 0) {
				int l = PlayerActor.getFightCount(task[15]);
				if (l >= lvl) {
					lm = true;
				}
			} else {
				lm = true;
			}

		}

		// 检查金钱数目是否满足要求
		int gold = task[9];
		// Money check: item id in slot 9, required amount in slot 10; a negative id skips it.
		if ((gold < 0) || (PlayerActor.getItemCount(gold) >= task[10])) {
			rem = true;
		}

		// 检查计数是否满足要求
		if (task[11] >= 0) {
			// Counter slot 25 must reach slot 12 while slot 11 is non-negative.
			if (task[25] >= task[12]) {
				mni = true;
			}
		} else {
			mni = true;
		}

		if (rem && mni && lm) {
			return true;
		}
		return false;
	}

	/**
	 * 取得任务状态
	 * 
	 * @param taskId
	 *            任务ID
	 * @return 状态字
	 */
	public static int getStatus(int taskId) {
		int status = getTaskValue(taskId, 26);
		// Unknown or negative ids report 0.
		if (status < 0)
			status = 0;
		return status;
	}

	/**
	 * 取消指定任务, 应用于任务失败的情况
	 * 
	 * @param taskId
	 *            任务ID
	 */
	public static void cancelTask(int taskId) {
		int[] task = getTaskData(taskId);
		if (task != null) {
			setStatus(taskId, 32);
			refreshSchedule();
		}
	}

	/**
	 * 来中止任务状态 , 应用于任务暂停的情况
	 * 
	 * @param taskId
	 *            任务ID
	 */
	public static void suspendTask(int taskId) {
		int[] task = getTaskData(taskId);
		if (task != null) {
			int status = task[26];
			// Tasks with bit 8 or 16 are left as they are.
			if ((status & 0x18) != 0) {
				// 已经处于状态8或16, 不处理
			} else {
				setStatus(taskId, 8);
				refreshSchedule();
			}
		}
	}

	/**
	 * 置指定任务为启动状态
	 * 
	 * @param taskId
	 *            任务ID
	 */
	public static void activateTask(int taskId) {
		int[] task = getTaskData(taskId);
		if (task != null) {
			int status = task[26];
			// 如果此任务已经启动, 则不处理
			if ((status & 4) != 0) {
				return;
			}

			// 设置任务已启动标记
			setStatus(taskId, 4);

			// player must already be set; it records the activation.
			player.setTaskFlag(taskId, true);

			refreshSchedule();

			ScriptPlayer.saveGame();
		}
	}

	/**
	 * 置任务为完成状态, 并发放任务奖励
	 * 
	 * @param taskId
	 *            任务ID
	 */
	public static void finishTask(int taskId) {
		int[] task = getTaskData(taskId);
		if (task != null) {
			int status = task[26];
			// 如果此任务已经完成, 则不处理
			if ((status & 16) != 0) {
				return;
			}

			setStatus(taskId, 16);

			// 执行完成任务动作
			player.onTaskFinished(taskId);
			int rem = task[18];
			int mni = task[21];

			int ff = task[19];
			int ffv = task[20];

			int aid = task[22];
			int bid = task[23];
			int cid = task[24];
			if (ff > 0) {
				PlayerActor.addItem(ff, ffv);
			}
			if (mni > 0) {
				PlayerActor.addCapacity(mni);
			}
			if (rem != 0) {
				player.setTaskVariable(rem);
			}
			if (aid >= 0) {
				player.addMember(aid, 1);
			}
			if (bid >= 0) {
				player.addMember(bid, 1);
			}
			if (cid >= 0) {
				player.addMember(cid, 1);
			}

			refreshSchedule();
			ScriptPlayer.saveGame();
		}
	}

	/**
	 * 取得类型为1的任务及其状态
	 * 
	 * @return 任务ID与状态交替排列的列表
	 */
	public static int[] getActiveTaskIds() {
		// Returns id, status pairs for type 1 tasks in Hashtable enumeration order, trimmed to the
		// pairs found.
		int[] results = new int[tasks.size() * 2];
		int count = 0;
		for (Enumeration enumId = tasks.keys(); enumId.hasMoreElements();) {
			int taskId = ((Integer) enumId.nextElement()).intValue();
			int[] task = getTaskData(taskId);
			if (task[2] == 1) {
				results[count++] = taskId;
				results[count++] = task[26];
			}
		}
		int[] results1 = new int[count];
		System.arraycopy(results, 0, results1, 0, count);
		return results1;
	}

	/** 载入状态 */
	public static void loadState() {
		if (!stateLoaded)
			return;

		// Cleared before the null check, so a missing record still uses up the single load.
		stateLoaded = false;

		// 获取游戏记录数据
		byte[] tsk = ScriptPlayer.getTaskData();
		if (tsk != null) {
			ScriptPlayer.setScriptData(tsk, 0);
		}
		byte[] ts = tsk;

		if (ts == null)
			return;

		// The record is read as 16-bit values, half as many as its bytes.
		int arrLen = ts.length / 2;
		int[] states = new int[arrLen];
		for (int i = 0; i < arrLen; i++)
			states[i] = ScriptPlayer.readShort();

		// 数据为任务ID与状态交替排列
		for (int i = 0, count = states.length; i < count;) {
			// Pairs are id then status; ids not in the table are ignored by setTaskValue.
			setTaskValue(states[i++], 26, states[i++]);
		}

		ScriptPlayer.restoreScriptData();
	}

}
