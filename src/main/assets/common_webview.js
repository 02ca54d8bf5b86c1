/* Injected on every page finish; CommonWebView joins the lines into one, so no line comments. */
(function () {
    if (window.__webview__) {
        return;
    }
    var touched = null;

    function describe(el) {
        var link = el.closest ? el.closest('a[href]') : null;
        var media = el.closest ? el.closest('img,video,audio') : null;
        return {
            tagName: el.tagName,
            id: el.id || null,
            className: typeof el.className === 'string' ? el.className : null,
            text: (el.innerText || el.textContent || '').substring(0, 200),
            href: link ? link.href : null,
            src: media ? (media.currentSrc || media.src || null) : null
        };
    }

    document.addEventListener('touchstart', function (e) {
        touched = e.target;
    }, true);

    document.addEventListener('click', function (e) {
        var link = e.target && e.target.closest ? e.target.closest('a[href]') : null;
        if (link && window.__native__ && window.__native__.onLinkClick(JSON.stringify(describe(link)))) {
            e.preventDefault();
            e.stopPropagation();
        }
    }, true);

    window.__webview__ = {
        getTouchDom: function () {
            return touched ? describe(touched) : null;
        }
    };
})();
