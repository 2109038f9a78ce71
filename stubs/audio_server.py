#!/usr/bin/env python3
"""Stand-in for the audio server that the app's built-in playlist names.

It makes three small sample tracks at start (about a second of silent MPEG audio each,
ending with an ID3v1 tag: title, artist, album, year, comment, genre byte) and serves
them at http://127.0.0.1:8765/track1.mp3, track2.mp3 and track3.mp3. A request with
"Range: bytes=-N" gets the last N bytes; any other path is answered 404.
Run: python3 stubs/audio_server.py
"""
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST, PORT = "127.0.0.1", 8765

# MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: a 417-byte frame; all-zero side info decodes to silence.
FRAME = b"\xff\xfb\x90\x64" + bytes(413)

# title, artist, album, year, comment, genre byte (ID3v1 genre numbers)
TAGS = [
    ("Sample Track One", "Sample Artist", "Sample Album", "2020", "Stand-in track", 8),
    ("Sample Track Two", "Sample Artist", "Sample Album", "2020", "Stand-in track", 17),
    ("Sample Track Three", "Other Artist", "Other Album", "2021", "Stand-in track", 32),
]


def id3v1(title, artist, album, year, comment, genre):
    def field(text, size):
        return text.encode("latin-1")[:size].ljust(size, b"\0")
    return (b"TAG" + field(title, 30) + field(artist, 30) + field(album, 30)
            + field(year, 4) + field(comment, 30) + bytes([genre]))


TRACKS = {"/track%d.mp3" % (i + 1): FRAME * 38 + id3v1(*tag) for i, tag in enumerate(TAGS)}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        body = TRACKS.get(self.path.split("?")[0])
        if body is None:
            self.send_error(404)
            return
        status = 200
        wanted = self.headers.get("Range", "")
        if wanted.startswith("bytes=-") and wanted[7:].isdigit():
            status, body = 206, body[-int(wanted[7:]):]
        self.send_response(status)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    print("audio server stand-in on http://%s:%d/ serving %s" % (HOST, PORT, ", ".join(sorted(TRACKS))), flush=True)
    ThreadingHTTPServer((HOST, PORT), Handler).serve_forever()
