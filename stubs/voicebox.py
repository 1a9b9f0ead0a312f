#!/usr/bin/env python3
"""Stand-in for talkLock's voicebox web server: a static file server on 127.0.0.1:PORT serving FOLDER.
Usage: stubs/voicebox.py PORT FOLDER. The MIDlet reaches it as its HTTP proxy
(-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests arrive as
GET http://voicebox.example/PATH: each is answered by its PATH."""
import functools, http.server, sys, urllib.parse


class Handler(http.server.SimpleHTTPRequestHandler):
    def translate_path(self, path):
        return super().translate_path(urllib.parse.urlsplit(path).path)


http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])),
                                functools.partial(Handler, directory=sys.argv[2])).serve_forever()
