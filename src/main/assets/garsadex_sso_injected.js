// SSO script that com.garsadex.sso.web.JavaScriptInjector injects into a web page: it reports the page's
// controls to the garsadexSsoJs bridge (SSOJavaScriptBridge) and fills, ticks or clicks them by coded id.
(function () {
    if (window.garsadexGetHTMLHierarchy) {
        return;
    }

    var CHUNK_SIZE = 8192;
    var ssoControls = null;
    var domObserver = null;

    function bridge() {
        return window.garsadexSsoJs;
    }

    // like ViewHierarchy's coded id of a view: "0", then the child index of each element below <body>
    function codedIdOf(element) {
        var indexes = [];
        while (element && element !== document.body) {
            var parent = element.parentElement;
            if (!parent) {
                return '';
            }
            indexes.unshift(Array.prototype.indexOf.call(parent.children, element));
            element = parent;
        }
        indexes.unshift(0);
        return indexes.join('-');
    }

    function isControl(element) {
        var tag = element.tagName;
        return tag === 'INPUT' || tag === 'BUTTON' || tag === 'SELECT' || tag === 'TEXTAREA' || tag === 'A'
            || element.onclick != null || element.getAttribute('role') === 'button';
    }

    function textOf(element) {
        if (element.tagName === 'INPUT' || element.tagName === 'TEXTAREA' || element.tagName === 'SELECT') {
            var kind = (element.type || '').toLowerCase();
            if (kind === 'button' || kind === 'submit' || kind === 'reset') {
                return element.value || '';
            }
            return element.getAttribute('placeholder') || '';
        }
        return (element.textContent || '').replace(/\s+/g, ' ').replace(/^ | $/g, '');
    }

    function describe(element) {
        var codedId = codedIdOf(element);
        if (element.garsadexInitCodedId === undefined) {
            element.garsadexInitCodedId = codedId;
        }
        var rect = element.getBoundingClientRect();
        var description = {
            tagName: element.tagName,
            id: element.id || '',
            coded_id: codedId,
            init_coded_id: element.garsadexInitCodedId,
            text: textOf(element),
            tagPosition: '{{' + rect.left + ',' + rect.top + '},{' + rect.width + ',' + rect.height + '}}'
        };
        if (typeof element.type === 'string' && element.type) {
            description.type = element.type;
        }
        return description;
    }

    // a control set by setSSOControls: the same id, coded id or text
    function isWanted(description) {
        for (var i = 0; i < ssoControls.length; i++) {
            var control = ssoControls[i];
            if ((control.id && control.id === description.id)
                    || (control.coded_id && control.coded_id === description.coded_id)
                    || (control.text && control.text === description.text)) {
                return true;
            }
        }
        return false;
    }

    function findByCodedId(codedId, index) {
        var found = [];
        var all = document.body ? document.body.getElementsByTagName('*') : [];
        for (var i = 0; i < all.length; i++) {
            if (codedIdOf(all[i]) === codedId) {
                found.push(all[i]);
            }
        }
        return found[index] || null;
    }

    function fire(element, type) {
        var event = document.createEvent('HTMLEvents');
        event.initEvent(type, true, true);
        element.dispatchEvent(event);
    }

    // the user changed a control: its new value (checked state as "1" or "0")
    function onUserChange(event) {
        var element = event.target;
        if (!element || !element.tagName || !bridge()) {
            return;
        }
        var description = describe(element);
        var value = (element.type === 'checkbox' || element.type === 'radio')
            ? (element.checked ? '1' : '0') : String(element.value);
        bridge().notifyDataChange(description.coded_id, description.init_coded_id, description.id,
            element.tagName, description.type || '', value);
    }

    // all controls of the page (or only those set by setSSOControls), sent in chunks under the token
    window.garsadexGetHTMLHierarchy = function (token, all) {
        var elements = [];
        var nodes = document.body ? document.body.getElementsByTagName('*') : [];
        for (var i = 0; i < nodes.length; i++) {
            if (isControl(nodes[i])) {
                var description = describe(nodes[i]);
                if (all || !ssoControls || isWanted(description)) {
                    elements.push(description);
                }
            }
        }
        var data = JSON.stringify({id: token, url: window.location.href, document: elements});
        var target = bridge();
        if (!target) {
            return;
        }
        target.notifyHtmlHierarchyStart(token);
        for (var start = 0; start < data.length; start += CHUNK_SIZE) {
            target.notifyHtmlHierarchy(token, data.substring(start, start + CHUNK_SIZE));
        }
        target.notifyHtmlHierarchyEnd(token);
    };

    window.setSSOControls = function (rules) {
        try {
            ssoControls = JSON.parse(rules).controls || [];
        } catch (e) {
            ssoControls = null;
            if (bridge()) {
                bridge().print('bad sso controls: ' + e);
            }
        }
    };

    window.clickWithCodeId = function (codedId, index, eventType) {
        var element = findByCodedId(codedId, index);
        if (!element) {
            return false;
        }
        if (!eventType || eventType === 'click') {
            element.click();
        } else {
            fire(element, eventType);
        }
        return true;
    };

    window.setValuedWithCodeId = function (codedId, index, value) {
        var element = findByCodedId(codedId, index);
        if (!element) {
            return false;
        }
        element.value = value;
        fire(element, 'input');
        fire(element, 'change');
        return true;
    };

    window.selectCheckbox = function (codedId, index, checked) {
        var element = findByCodedId(codedId, index);
        if (!element) {
            return false;
        }
        element.checked = checked;
        fire(element, 'change');
        return true;
    };

    // page changes and user input are reported until stopObserverDom
    window.observerDom = function () {
        if (domObserver || !document.body) {
            return;
        }
        domObserver = new MutationObserver(function () {
            if (bridge()) {
                bridge().notifyHtmlHierarchyChange();
            }
        });
        domObserver.observe(document.body, {childList: true, subtree: true});
        document.addEventListener('change', onUserChange, true);
    };

    window.stopObserverDom = function () {
        if (domObserver) {
            domObserver.disconnect();
            domObserver = null;
        }
        document.removeEventListener('change', onUserChange, true);
    };
})();
