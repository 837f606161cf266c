/*
 * Runnable that AuthorMessageHandler posts after a failed line selection; it logs, then calls
 * selectLine on the handler's manager.
 */
package com.garsadex.auth;

import com.garsadex.bugreport.easyapp.logger.Log;

class ReselectLineTask implements Runnable {
    
    ReselectLineTask(AuthorMessageHandler handler) {
        this.handler = handler;
    }
    
    @Override
    public void run() {
        Log.info("AuthorManager", "start select line again!");
        handler.manager.selectLine();
    }
    
    private final AuthorMessageHandler handler;
}
