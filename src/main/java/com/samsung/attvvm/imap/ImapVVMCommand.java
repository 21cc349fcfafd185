/*
 * Static helpers turn voicemail settings into IMAP command text: strings for the password change,
 * greeting type, client ID, metadata queries and quota, and byte-array pairs for audio uploads.
 * The upload builders wrap the audio in a small MIME header plus a trailing " )". They then return
 * a command line whose {n} literal size equals that whole payload's byte count, followed by the
 * payload itself, and the two entries must be sent in that order. No state is shared between
 * calls.
 */
package com.samsung.attvvm.imap;

import android.util.Log;

import com.samsung.attvvm.VVM;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the IMAP command strings used for visual voicemail.
 */
public class ImapVVMCommand {
	/**
	 * Only static methods are offered, so no instances are created.
	 */
	private ImapVVMCommand() {
	}

	/**
	 * The fields go out as USER=, then PWD= carrying the new password, then OLD_PWD=, each
	 * inserted as given with no quoting.
	 */
	public static String changePasswordCommand(String username,
			String oldpassword, String newPassword) {
		String cmd = String.format("%s %s=%s %s=%s %s=%s",
				"XCHANGE_TUI_PWD", "USER", username, "PWD",
				newPassword, "OLD_PWD", oldpassword);
		// The debug log rebuilds the same line with both passwords replaced by ****, so the
		// password values do not reach the log.
		if (VVM.DEBUG) {
			Log.d("changePasswordCommand ", "I map Command ="
					+ String.format("%s %s=%s %s=%s %s=%s",
							"XCHANGE_TUI_PWD", "USER", username, "PWD",
							"****", "OLD_PWD", "****"));
		}
		return cmd;
	}

	// Two parts: the command line announcing the literal size, then the literal itself
	public static List<byte[]> uploadGreetingCommands(byte[] binaryGreeting) {
		List<byte[]> commands = new ArrayList<byte[]>(2);

		// The payload is the header bytes, then the raw audio, then " )". The header is 59 bytes
		// and the closing is 2, so a 1000-byte clip gives a 1061-byte literal.
		byte[] tmpArr = concatByteArrays("Content-Type: audio/amr\nContent-Transfer-Encoding: binary\n\n"
				.getBytes(), binaryGreeting, " )".getBytes());

		// The announced size must equal tmpArr.length exactly, because an IMAP literal tells the
		// receiver to read exactly that many bytes after the command line.
		commands.add(String.format("%s {%d}",
                                ImapConstants.UPLOAD_GREETING_COMMAND,
                                tmpArr.length)
                                .getBytes());

		commands.add(tmpArr);

		return commands;
	}

	/**
	 * This uses the same payload layout as the greeting upload and differs only in the command
	 * constant.
	 */
	public static List<byte[]> uploadRecordedNameCommands(byte[] binaryGreeting) {
		List<byte[]> commands = new ArrayList<byte[]>(2);

		byte[] tmpArr = concatByteArrays("Content-Type: audio/amr\nContent-Transfer-Encoding: binary\n\n"
				.getBytes(), binaryGreeting, " )".getBytes());
                commands.add(String.format("%s {%d}",
                                ImapConstants.UPLOAD_RECORDED_NAME_COMMAND,
                                tmpArr.length)
                                .getBytes());
		commands.add(tmpArr);

		return commands;
	}

	/**
	 * The argument passes through ImapSimpleString before formatting, and a ")" is appended right
	 * after it.
	 */
	public static String updateGreetingTypeCommand(String voiceGreetingType) {
		String ret = String.format("%s %s)",
				ImapConstants.SET_GREETING_TYPE_COMMAND,
				new ImapSimpleString(voiceGreetingType).toString());
		return ret;
	}
        
        /**
         * This is built the same way as the greeting-type command, but with its own command
         * constant.
         */
        public static String setClientID(String clientID){
            String ret = String.format("%s %s)",
				ImapConstants.SET_CLIENT_ID_COMMAND,
				new ImapSimpleString(clientID).toString());
		return ret;
        }

	/**
	 * The metadata queries share the form "GETMETADATA INBOX <entry>" and differ only in the entry
	 * constant.
	 */
	public static String getGreetingTypeCommand() {
		return String.format("%s %s %s", "GETMETADATA",
				"INBOX",
				ImapConstants.VAR_GREETING_TYPE_FULL);
	}

	public static String getMaxGreetingLengthCommand() {
		return String.format("%s %s %s", "GETMETADATA",
				"INBOX",
				ImapConstants.VAR_MAX_GREETING_LENGTH_FULL);
	}
	
	public static String getMaxRecordedNameLengthCommand(){		
		return String.format("%s %s %s", "GETMETADATA",
				"INBOX",
				ImapConstants.VAR_MAX_RECORDED_NAME_LENGTH_FULL);
	}
        
        /**
         * This is a bare command with no mailbox or arguments.
         */
        public static String getQuotaCommand(){		
		return "GETQUOTA";
	}
	
	public static String getMaxPwdLengthCommand(){	
		return String.format("%s %s %s", "GETMETADATA",
				"INBOX",
				ImapConstants.VAR_MAX_PASSWORD_NAME_LENGTH_FULL);
	}
	
	public static String getPersonalGreeting(){
		return String.format("%s %s %s", "GETMETADATA",
                                "INBOX",
                                ImapConstants.GET_PERSONAL_GREETING);
        }
	
	public static String getMinPwdLengthCommand(){
		return String.format("%s %s %s", "GETMETADATA",
                                "INBOX",
                                ImapConstants.VAR_MIN_PASSWORD_NAME_LENGTH_FULL);
        }
	
	public static String getRecordeNameGreeting(){
            return String.format("%s %s %s", "GETMETADATA",
                                "INBOX",
                                ImapConstants.GET_RECORD_NAME);
    }
	
	/**
	 * The three arrays are copied back to back using one running index i. For lengths 3, 5 and 2
	 * the result has 10 bytes, with the file at indices 3 to 7 and the closure at 8 and 9. A null
	 * argument throws NullPointerException when its length is read.
	 */
	private static byte[] concatByteArrays(byte[] header, byte[] file, byte[] closure) {
		byte[] result = new byte[header.length + file.length + closure.length];
		int i = 0;
		for (int k = 0; k < header.length; k++) {
			result[i] = header[k];
			i++;
		}

		for (int k = 0; k < file.length; k++) {
			result[i] = file[k];
			i++;
		}

		for (int k = 0; k < closure.length; k++) {
			result[i] = closure[k];
			i++;
		}
		return result;
	}
	
}
