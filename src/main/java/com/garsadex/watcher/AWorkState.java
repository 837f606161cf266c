package com.garsadex.watcher;

enum AWorkState {

	/** 未绑定任何服务 */
	SERVICE_UNBOUND,
	/** client正在拉起中 */
	APP_LAUNCHING,
	/** 正在绑定中 */
	SERVICE_BINDING,
	/** 已与服务绑定 */
	SERVICE_BOUND,
}
