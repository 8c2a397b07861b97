package com.android.live;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class ShellExecutor {
	public static class CommandResult {
		public int exitCode;
		public String successMsg;
		public String errorMsg;

		public CommandResult(int exitCode, String successMsg, String errorMsg) {
			super();
			this.exitCode = exitCode;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}

		@Override
		public String toString() {
			return "CommandResult{result=" + exitCode + ", successMsg='"
					+ successMsg + "', errorMsg='" + errorMsg + "'}";
		}

	}

	public static synchronized CommandResult runCommand(String cmd,
			boolean sudo) {
		return runCommands(new String[] { cmd }, sudo, true);
	}

	public static CommandResult runCommands(String[] cmds, boolean sudo,
			boolean isNeedResultMsg) {
		if (cmds == null || cmds.length == 0) {
			return new CommandResult(-1, "", "");
		}
		int result = -1;
		Process process = null;
		StringBuilder successMsg = null;
		StringBuilder errorMsg = null;
		DataOutputStream os = null;
		BufferedReader successResult = null;
		BufferedReader errorResult = null;
		try {
			process = Runtime.getRuntime().exec(sudo ? "su" : "sh");
			os = new DataOutputStream(process.getOutputStream());
			for (String line : cmds) {
				if (line == null) {
					continue;
				}
				os.write(line.getBytes());
				os.writeBytes("\n");
				os.flush();
			}
			os.writeBytes("exit\n");
			os.flush();
			result = process.waitFor();
			if (isNeedResultMsg) {
				successMsg = new StringBuilder();
				errorMsg = new StringBuilder();
				successResult = new BufferedReader(new InputStreamReader(
						process.getInputStream()));
				errorResult = new BufferedReader(new InputStreamReader(
						process.getErrorStream()));
				String s;
				while ((s = successResult.readLine()) != null) {
					successMsg.append(s);
				}
				while ((s = errorResult.readLine()) != null) {
					errorMsg.append(s);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null)
					os.close();
				if (successResult != null)
					successResult.close();
				if (errorResult != null)
					errorResult.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (process != null)
				process.destroy();
		}
		return new CommandResult(result,
				successMsg == null ? null : successMsg.toString(),
				errorMsg == null ? null : errorMsg.toString());
	}
}
