/* Lays the page out at desktop width; the web view zooms out to show all of it. */
(function () {
    var meta = document.querySelector('meta[name=viewport]');
    if (!meta) {
        meta = document.createElement('meta');
        meta.name = 'viewport';
        (document.head || document.documentElement).appendChild(meta);
    }
    meta.content = 'width=1024, user-scalable=yes';
})();
