/* The client functions the editor's beans call by name. */

function openDialog(name) {
    PF(name).show();
}

/** Shows the dialog with a help link in its title that opens the help of the topic. */
function openDialogWithHelp(name, topic) {
    var d = PF(name);
    var title = d.jq.find('.ui-dialog-title');
    title.find('.letto-help').remove();
    $('<a href="#" class="letto-help"> (Hilfe)</a>').click(function () {
        openHelpInBrowser(topic);
        return false;
    }).appendTo(title);
    d.show();
}

/** Opens the help page of the topic in a new browser window. */
function openHelpInBrowser(topic) {
    window.open(lettoHelpUrl + '?topic=' + encodeURIComponent(topic), '_blank');
}

var lettoKeys = null;

/** 1: Ctrl+C, Ctrl+X, Ctrl+V and Delete run the remote commands tbCopy, tbCut, tbPaste, tbDelete; 0: they are unbound. */
function bindCopyPasteKeys(on) {
    if (lettoKeys) document.removeEventListener('keydown', lettoKeys);
    lettoKeys = null;
    if (on != 1) return;
    lettoKeys = function (e) {
        var t = e.target.tagName;
        if (t == 'INPUT' || t == 'TEXTAREA' || t == 'SELECT') return;
        var k = e.key.toLowerCase();
        var cmd = e.ctrlKey ? {c: 'tbCopy', x: 'tbCut', v: 'tbPaste'}[k] : (k == 'delete' ? 'tbDelete' : null);
        if (cmd && window[cmd]) {
            window[cmd]();
            e.preventDefault();
        }
    };
    document.addEventListener('keydown', lettoKeys);
}

/**
 * Reads the plugins' context (plugins separated by "<--->", entries by "<=>", name and value by "<->")
 * and gives each text area of class letto-text a context menu that inserts an entry's value at the cursor.
 */
function initPluginContextMenues(def) {
    $('#lettoPluginMenu').remove();
    var menu = $('<ul id="lettoPluginMenu" style="position:absolute;display:none;background:#fff;border:1px solid #888;list-style:none;padding:2px;z-index:2000"></ul>').appendTo('body');
    var target = null;
    def.split('<--->').forEach(function (plugin) {
        plugin.split('<=>').forEach(function (entry) {
            var nv = entry.split('<->');
            if (nv.length < 2) return;
            $('<li style="cursor:pointer"></li>').text(nv[0]).click(function () {
                if (target) {
                    var v = target.value, s = target.selectionStart;
                    target.value = v.substring(0, s) + nv[1] + v.substring(target.selectionEnd);
                }
                menu.hide();
            }).appendTo(menu);
        });
    });
    $(document).off('contextmenu.letto').on('contextmenu.letto', 'textarea.letto-text', function (e) {
        if (menu.children().length == 0) return;
        target = this;
        menu.css({left: e.pageX, top: e.pageY}).show();
        e.preventDefault();
    });
    $(document).off('click.letto').on('click.letto', function () { menu.hide(); });
}
