/*
 * Fills the text fields reached through LocaleResources.resources with fixed, mostly English
 * strings in one static call. initStrings assigns labels, messages and format patterns one by one.
 * It builds a map from permission names to readable descriptions and fills two message arrays
 * whose order fixes which message each index yields. Some fields are copied from fields set
 * earlier in the same call, so the order of assignments matters. Each call replaces every value it
 * touches, and the map and arrays are created anew each time.
 */
package com.garsadex.ssl.vpn.common;

import java.util.HashMap;

public class StringResourceInitializer {
	
	/**
	 * Takes no input and returns nothing; its whole effect is the field writes below, so code that
	 * expects these texts must run after this call. Calling it again restores every listed field
	 * to the value written here.
	 */
	public static void initStrings(){
		
		// Login form labels come first, then connection progress and failure messages; several
		// messages end with a space inside the literal, and that space is part of the stored text.
		LocaleResources.resources.accountLabel = "Account";   
        LocaleResources.resources.certificateLabel = "Certificate";   
        LocaleResources.resources.usernameLabel = "Username";   
        LocaleResources.resources.passwordLabel = "Password";   
        LocaleResources.resources.verificationLabel = "Verification";   
        LocaleResources.resources.logIn = "Log In";   
        LocaleResources.resources.logInRecordingMode = "Log in in recording mode";   
        LocaleResources.resources.rememberMe = "Remember me";   
        LocaleResources.resources.autoLogin = "Auto login";   
        LocaleResources.resources.pleaseWait = "Please Wait";   
        LocaleResources.resources.connecting = "Connecting...";   
        LocaleResources.resources.creatingTunnel = "Creating VPN tunnel...";   
        LocaleResources.resources.disconnecting = "Disconnecting...";   
        LocaleResources.resources.failure = "Failure";   
        LocaleResources.resources.unableToConnect = "Unable to connect to server. Please check network connect or the VPN address. ";   
        LocaleResources.resources.loginFailure = "Login Failure";   
        LocaleResources.resources.unknownError = "Error is unknown. ";   
        LocaleResources.resources.checkNetwork = "Please check network connection. ";   
        LocaleResources.resources.notSupported = "This is not supported. ";   
        LocaleResources.resources.tryAgain = "Try Again";   
        LocaleResources.resources.back = "Back";   
        LocaleResources.resources.exit = "Exit";   
        LocaleResources.resources.ok = "OK";   
        LocaleResources.resources.cancel = "Cancel";  
        LocaleResources.resources.finish = "Finish";
        LocaleResources.resources.iKnown = "I Known";   
        LocaleResources.resources.uninstall = "Uninstall";   
        LocaleResources.resources.appUnavailable = "App Unavailable";   
        LocaleResources.resources.passwordMustChange = "Password must be changed now!";   
        LocaleResources.resources.loginSuccessful = "Login successful! ";   
        LocaleResources.resources.logoutSuccessful = "Logout successful! ";   
        LocaleResources.resources.usernameOrPasswordRequired = "Username or password is required.";   
        LocaleResources.resources.importCertNoSdCard = "Failed to import certificate, for SD card is not found. ";   
        LocaleResources.resources.certificateRequired = "Certificate is required. ";   
        LocaleResources.resources.certificateExists = "It already exists. Do you want to replace the existing one? ";   
        LocaleResources.resources.certificatePasswordInvalid = "Certificate password is invalid. ";   
        LocaleResources.resources.certificatePasswordRequired = "Certificate password is required. ";   
        LocaleResources.resources.selectCertificate = "Select Certificate";   
        LocaleResources.resources.importAction = "Import";   
        
        // These copy the reference that finish, back, ok and cancel currently hold, so those
        // fields must be assigned first, as they are above. Moved earlier, each line would copy
        // whatever the source field held before this call. Reassigning finish later would not
        // change finishButton, because no link between the two fields remains.
        LocaleResources.resources.finishButton = LocaleResources.resources.finish;   
        LocaleResources.resources.backButton = LocaleResources.resources.back;   
        // passwordTitle, passwordHeader and the later passwordLabel2 are each their own "Password"
        // literal, independent of passwordLabel, so changing that wording means editing each
        // field.
        LocaleResources.resources.passwordTitle = "Password";   
        LocaleResources.resources.backLabel = LocaleResources.resources.back;   
        LocaleResources.resources.okLabel = LocaleResources.resources.ok;   
        LocaleResources.resources.cancelLabel = LocaleResources.resources.cancel;   
        LocaleResources.resources.passwordHeader = "Password";   
        LocaleResources.resources.selectPassword = "Please select a password.";   
        LocaleResources.resources.certificateTitle = "Certificate";   
        LocaleResources.resources.passwordPrompt = "Password: ";   
        LocaleResources.resources.verificationTitle = "Verification";   
        // okButton and backButton2 are separate literals rather than aliases, so editing ok or
        // back leaves them as they are; okButton4, okButton5, exitButton, tryAgain2, sso2 and sso3
        // below are likewise independent copies.
        LocaleResources.resources.okButton = "OK";   
        LocaleResources.resources.backButton2 = "Back";   
        LocaleResources.resources.captchaPrompt = "Type the text you see in picture";   
        LocaleResources.resources.change = "Change";   
        LocaleResources.resources.wordRequired = "Word is required.";   
        LocaleResources.resources.invalidCredentials = "Username or password is invalid. ";   
        LocaleResources.resources.trialExpired = "Trial period for the application has expired!";   
        LocaleResources.resources.sms = "SMS";   
        // otpSentType and otpSent each keep one %s conversion unformatted. String.format with one
        // argument fills it; for example, otpSent formatted with "x" yields "OTP was sent to x".
        // Formatting with no argument throws MissingFormatArgumentException.
        LocaleResources.resources.otpSentType = "OTP was sent to %s. Type: ";   
        LocaleResources.resources.sendAgain = "Send Again";   
        // Same aliasing as above: these read back and ok as already assigned earlier in this
        // method, and the extra parentheses change nothing.
        LocaleResources.resources.backButton3 = (LocaleResources.resources.back);   
        LocaleResources.resources.okButton2 = (LocaleResources.resources.ok);   
        LocaleResources.resources.errorTitle = "Error";   
        LocaleResources.resources.otpRequired = "OTP is required. ";   
        LocaleResources.resources.sendingRequest = "Sending request...";   
        LocaleResources.resources.otpSent = "OTP was sent to %s";   
        LocaleResources.resources.primaryAuthNotDone = "Primary authentication is not performed yet. Please log in again. ";   
        LocaleResources.resources.otpResendError = "Error sending OTP again";   
        LocaleResources.resources.accountLocked = "You are trying brute-force login. Account is locked. ";   
        LocaleResources.resources.ipLocked = "You are trying brute-force login. IP address is locked. ";   
        LocaleResources.resources.networkError = "Network connection error";   
        LocaleResources.resources.previousOtpValid = "The previous OTP is still valid. ";   
        LocaleResources.resources.publicAccountNotSuitable = "This is not suitable for public account. ";   
        LocaleResources.resources.token = "Token";   
        LocaleResources.resources.backButton4 = (LocaleResources.resources.back);   
        LocaleResources.resources.okButton3 = LocaleResources.resources.ok; 
        LocaleResources.resources.passcodePrompt = "Passcode: ";   
        LocaleResources.resources.chap = "CHAP";   
        LocaleResources.resources.tips = "Tips: ";   
        
        // Pattern-lock screen texts follow; atLeastFourDots only states the 4-dot minimum as text
        // and enforces nothing itself.
        LocaleResources.resources.credential = "Credential";   
        LocaleResources.resources.passwordLabel2 = "Password";   
        LocaleResources.resources.patternPassword = "Pattern Password";   
        LocaleResources.resources.drawPattern = "Draw Pattern";   
        LocaleResources.resources.leaveScreenHint = "Leave the screen when you finish drawing";   
        LocaleResources.resources.atLeastFourDots = "At least 4 dots must be connected.";   
        LocaleResources.resources.patternSaved = "The pattern is saved. ";   
        LocaleResources.resources.reset = "Reset";   
        LocaleResources.resources.patternMismatch = "It must be the same with the pattern you drawn just now.";   
        LocaleResources.resources.drawPatternAgain = "Draw pattern again";   
        // Keeps a %s conversion, which accepts any argument type: formatting with 3 yields
        // "Password is incorrect. 3 attempts remaining".
        LocaleResources.resources.passwordIncorrect = "Password is incorrect. %s attempts remaining";
        LocaleResources.resources.forgetPassword = "Forget password";   
        LocaleResources.resources.logoutChangeUser = "Logout/Change user";   
        LocaleResources.resources.patternPasswordSaved = "The pattern password is saved. ";   
        // Alias of forgetPassword, which works only because that field is assigned a few lines
        // above.
        LocaleResources.resources.forgetPasswordAlt = LocaleResources.resources.forgetPassword;   
        LocaleResources.resources.forgetPatternHint = "If pattern password is forgotten, re-login is required.";   
        LocaleResources.resources.patternCleared = "Pattern Password Cleared";   
        LocaleResources.resources.loginToSetPattern = "Log in again to set pattern password. ";   
        LocaleResources.resources.reLogin = "Re-Login";   
    
        // Session-timeout texts: a title, a message asking the user to log in again, and a message
        // for the reconnecting state.
        LocaleResources.resources.sessionTimesOut = "Session Times Out";   
        LocaleResources.resources.sessionTimeOutMessage = "Session times out. Please log in again. ";   
        LocaleResources.resources.sessionExpired = "Session has expired. Reconnecting, please wait...";   
        
        // Texts for the network check and for confirming or failing to start SSO recording, with
        // plain Yes and No answers.
        LocaleResources.resources.checkingNetwork = "Checking network environment...";   
        LocaleResources.resources.ssoRecording = "SSO Recording";   
        LocaleResources.resources.startSsoRecording = "Start sso recording now?";   
        LocaleResources.resources.yes = "Yes";   
        LocaleResources.resources.no = "No";   
        LocaleResources.resources.ssoConfigFailed = "Fail to initialize SSO config, unable to start recording mode";   
        
        LocaleResources.resources.verificationCodeRequired = "Verification code is required";   
        LocaleResources.resources.okButton4 = "OK";   
        LocaleResources.resources.exitButton = "Exit";   
        
        LocaleResources.resources.sso = "SSO";   
        LocaleResources.resources.submittingCode = "Submiting verification code...";   
        // Formatted once here with 4, so the stored text is fixed as "Verification code should
        // contain 4 digits, please enter a valid one!" and holds no conversion. A different digit
        // count needs a different literal argument, unlike the fields that keep %s or %d for later
        // formatting.
        LocaleResources.resources.verificationCodeLength = String.format("Verification code should contain %d digits, please enter a valid one!", 4);
        // unableToConnect2, unableToConnect3 and unableToConnect4 all hold "Unable to connect to
        // server!" as separate literals, distinct from the longer unableToConnect message.
        LocaleResources.resources.unableToConnect2 = "Unable to connect to server!";   
        LocaleResources.resources.verificationFailure = "Verification Failure";   
        
        LocaleResources.resources.sso2 = "SSO";   
        LocaleResources.resources.unableToConnectRetry = "Unable to connect to server, do you want to try again?";   
        LocaleResources.resources.tryAgain2 = "Try Again";   
        
        LocaleResources.resources.sso3 = "SSO";   
        LocaleResources.resources.retrying = "Retrying...";   
        LocaleResources.resources.unableToConnect3 = "Unable to connect to server!";   
        LocaleResources.resources.verificationSuccess = "Verification Success.";   
        LocaleResources.resources.verificationCodeError = "Verification Code Error.";   
        LocaleResources.resources.unableStartRecording = "Unable to connect to server, please start recording.";   
        LocaleResources.resources.recordingTimedOut = "Recording timed out! Please restart recording!";   
        LocaleResources.resources.unknownError2 = "Unknown Error.";   
        LocaleResources.resources.unableToConnect4 = "Unable to connect to server!";   
        LocaleResources.resources.submit = "Submit";   
        LocaleResources.resources.randcode = "Randcode";  
        
        LocaleResources.resources.requirePermission = "Require Permission";   
        // permissionsNeeded keeps one %s conversion for later formatting, while
        // hardwareIdPermissionsNeeded below is complete text.
        LocaleResources.resources.permissionsNeeded = "%s need following permissions:";   
        LocaleResources.resources.request = "Request";   
        LocaleResources.resources.requestPermissionsFailed = "Request permissions failed, can not start application，please launch permissions page to grant them";
        LocaleResources.resources.launch = "Launch";   
        LocaleResources.resources.hardwareIdPermissionsNeeded = "Hardware Id Authentication need following permissions:";   
        
        // A new HashMap is created on each call and replaces any earlier map. Keys are full
        // Android permission names such as android.permission.CAMERA. HashMap.get returns null for
        // any permission not listed, so only these three have descriptions.
        LocaleResources.resources.permissionDescriptions = new HashMap<String, String>();
        LocaleResources.resources.permissionDescriptions.put("android.permission.WRITE_EXTERNAL_STORAGE", "Access External Storage");
        LocaleResources.resources.permissionDescriptions.put("android.permission.READ_PHONE_STATE", "Read Device Identifier");
        LocaleResources.resources.permissionDescriptions.put("android.permission.CAMERA", "use camera");
        
        // Messages for failed authorization-check outcomes; all but errorExiting end with the same
        // forced-logout notice.
        LocaleResources.resources.authCheckFailed = "you authorization check failed, you account will be force lagout"; 
        LocaleResources.resources.authFrozen = "you authorization is freize, you account will be force lagout"; 
        LocaleResources.resources.authUnknown = "you authorization check result unkonw, you account will be force lagout"; 
        LocaleResources.resources.authParamError = "you authorization check para error, you account will be force lagout"; 
        LocaleResources.resources.authRankTooLow = "you connect device need more high authorization rank,  you account will be force lagout"; 
        LocaleResources.resources.authResultIllegal = "you authorization check reslut is illegal, you account will be force lagout"; 
        LocaleResources.resources.deviceNotAuthorized = "you device is not authorizationed, you account will be force lagout";
        LocaleResources.resources.authRandomError = "you authorization check random error, you account will be force lagout"; 
        LocaleResources.resources.authNetError = "author check net error，but server can connect, you account will be force lagout"; 
        LocaleResources.resources.errorExiting = "An error occurred, please contact administrator. Exiting...";   

        // The first eight come in four pairs: a plain form and a form with one %s conversion, e.g.
        // openWithApp formatted with "Files" yields "Open with Files".
        LocaleResources.resources.completeActionUsing="Complete action using";
        LocaleResources.resources.completeActionUsingApp="Complete action using %s";
        LocaleResources.resources.openWith="Open with";
        LocaleResources.resources.openWithApp="Open with %s";
        LocaleResources.resources.editWith="Edit with";
        LocaleResources.resources.editWithApp="Edit with %s";
        LocaleResources.resources.shareWith="Share with";
        LocaleResources.resources.shareWithApp="Share with %s";
        LocaleResources.resources.noAppsForAction="No apps can perform this action.";
        LocaleResources.resources.chooseAction="Choose an action";
        LocaleResources.resources.justOnce="Just once";
        LocaleResources.resources.always="Always";
        LocaleResources.resources.useDifferentApp="Use a different app";
        LocaleResources.resources.disallowShare="Disallow share to secure application ";
        LocaleResources.resources.chooseApplication="Choose an application";
        
        // Logout and launch-failure texts for another app named in the literals; errorTitle2 is an
        // independent "Error" literal alongside errorTitle.
        LocaleResources.resources.aworkLoggedOut = "aWork Loggedout";
        LocaleResources.resources.aworkLoggedOutMessage = "aWork loggedout, please launch aWork and do authorization";
        LocaleResources.resources.launchAwork = "Launch aWork";
        LocaleResources.resources.cannotLaunchAwork = "Cannot launch aWork, please check whether aWork installed correcttly";
        // tooManyAttempts and accountLockedMessage use %d, so they need an integral argument such
        // as an Integer; a String argument throws IllegalFormatConversionException. Formatting
        // tooManyAttempts with 5 yields "Too many attempts. Try again after 5 minutes.", and the
        // escaped quotes in accountLockedMessage put literal double quotes around the button name.
        LocaleResources.resources.tooManyAttempts = "Too many attempts. Try again after %d minutes.";
        LocaleResources.resources.accountLockedMessage = "Account locked due to too many attempts. Click \"Forgot pattern password\" to set it again or try after %d minutes";
        LocaleResources.resources.errorTitle2 = "Error";
        
        // Work-area restriction texts and the pattern entry prompt.
        LocaleResources.resources.personalAreaNotAllowed = "NOT allow use secure application int personal area.";
        LocaleResources.resources.enterWorkArea = "Enter work area";
        LocaleResources.resources.enterPattern = "Please enter pattern";
        
        // Change-password dialog texts; passwordTooShort ends right after "than", with no space or
        // number in the literal.
        LocaleResources.resources.changePassword = "Change Password";
        LocaleResources.resources.newPassword = "New Password";
        LocaleResources.resources.confirmNewPassword = "Confrim New Password";
        LocaleResources.resources.okButton5 = "OK";
        LocaleResources.resources.modifyingPassword = "Modifying Password...";
        LocaleResources.resources.modifyPasswordError = "Modify password request error";
        LocaleResources.resources.passwordNotComply = "The password does not comply with the following password security options: ";
        LocaleResources.resources.passwordMismatch = "Two new passwords not match each other";
        LocaleResources.resources.passwordTooShort = "The length of password cannot be less than";
        LocaleResources.resources.passwordRulesHint = "The password need comply with the following password security options:";
        // Fixed-order list of 15 password-change outcome messages at indices 0 to 14: index 0 is
        // the success message, index 7 is "Password is too short", and index 14 is the
        // user-description permission message. Inserting, removing or reordering an entry changes
        // the message at every later index.
        LocaleResources.resources.passwordChangeResults = new String[]{
                "Save changes successfully",
                "Session timed out",
                "You have not passed SMS authentication and cannot modify mobile number",
                "Failed to obtain user information",
                "The current password is invalid. Please enter again",
                "Failed to modify user information, likely because server is busy",
                "You have not passed local password based authentication and cannot modify password",
                "Password is too short",
                "Password must not contain username",
                "Password must contain digit",
                "Password must contain letter",
                "Password must contain special character",
                "New password must be different from the current password",
                "You have no permission to modify password. Please contact the admin",
                "You have no permission to modify user description. Please contact the admin"};
        // Ten policy messages at indices 0 to 9, with empty strings at indices 2 and 5; index 6 is
        // the digit rule and index 9 the must-differ rule. Removing either empty entry would shift
        // every later message down one, e.g. the digit rule from 6 to 5.
        LocaleResources.resources.passwordPolicyErrors = new String[]{
                     "Password_length_illegal",
                     "Password has expired",
                     "",
                     "Password must not contain username",
                     "Initial password must be changed on first login",
                     "",
                     "Password must contain digit",
                     "Password must contain letter",
                     "Password must contain special character",
                     "New password must be different from the current password"};
        
        // Messages shown when an optional component is not installed, each saying the feature is
        // disabled.
        LocaleResources.resources.safeComponentNotInstalled = "Safe Component not installed yet, this feature is disabled";	
        LocaleResources.resources.safeMediaNotInstalled = "Safe Media kit not installed yet, this feature is disabled";
        LocaleResources.resources.safeDownloadNotInstalled = "Safe Download Manager not installed yet, this feature is disabled";
	
  	    // Startup texts for loading configuration, failed initialization, and confirming storage
  	    // access and permissions.
  	    LocaleResources.resources.loadingConfiguration = "Loading Configuration...";
  	    LocaleResources.resources.initializationFailed = "Initialization Failed";
  	    LocaleResources.resources.confirmStorageAccess = "Please confirm whether this app can access external storage";
  	    LocaleResources.resources.confirmPermissions = "Confirm Permissions";
  	    
  	    LocaleResources.resources.recordingModeUnavailable = "This application cannot be launched in recording mode currently.";
        LocaleResources.resources.notice = "Notice";
        // installFirst keeps one %s conversion; possibleCauses is joined with \n into three lines:
        // a heading and two numbered causes.
        LocaleResources.resources.installFirst = "Please install %s first";
        LocaleResources.resources.possibleCauses = "Possible Causes and Solution:\n" 
    		+ "1. It has not been published to App Store. Please contact network administrator.\n"
    		+ "2. App signature is different from that in App Store. Please reinstall it from App Store.";
		// Messages for HTML5 apps, blocked pasting, and opening files inside the secure container.
		LocaleResources.resources.html5Unavailable="This HTML5 app is not available.";
		LocaleResources.resources.pasteBlocked="The contents cannot be pasted because they come from secure app.";
		LocaleResources.resources.noProgramToOpen="No program is found to open this file. ";
		LocaleResources.resources.copiedToSecureContainer="For the sake of security, the file has been copied to and opened in secure container.";
        LocaleResources.resources.externalSdkContent="Contents from external SDK cannot be changed.";
        // updateApp and androidElevenNotice are the only non-English literals assigned in this
        // method, so editing the English wording elsewhere does not touch them.
        LocaleResources.resources.updateApp = "更新应用";
        LocaleResources.resources.androidElevenNotice = "由于Android11文件系统发生变化，文件加密隔离功能需要重置安全应用数据，点击【确定】后应用将自动重置，请重新启动安全应用。";
        // updatingConfiguration keeps one %s conversion; updateCompleted and restartNow are
        // complete texts.
        LocaleResources.resources.updatingConfiguration = "Updating configuration(%s)...Do not exit.";
        LocaleResources.resources.updateCompleted = "Update completed.";
        LocaleResources.resources.restartNow = "Restart now";
	}
}
