#!/usr/bin/env python3
"""Stand-in for the app's web server (not reachable here), for runs and tests on 127.0.0.1.

Under /AppRSstation it serves:
  getNewsFeedJsonAnd.php   the news items of a JSON data file (GET and HEAD), Last-Modified from that
                           file; a data file that is not a JSON list gives 500
  no_image.png             the shared picture for news items without one
  getWeather.php?lat=&lon= a three-day forecast in three-hour slots, computed from the position and
                           the date
  getRsDBVersion.php       the version string of the station database that it serves
  RS.sqlite                that database
Usage: server.py [--port N] [--news FILE] [--db FILE]
"""
import argparse, datetime, email.utils, hashlib, json, math, os, sqlite3
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
DIRECTIONS = ["N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"]
# (weather code, cloud cover, rain in mm) from clear to stormy
SKIES = [("113", 5, 0.0), ("116", 30, 0.0), ("119", 65, 0.0), ("122", 95, 0.0), ("176", 80, 0.4),
         ("266", 90, 1.2), ("302", 100, 4.5), ("389", 100, 9.0)]


def noise(*parts):
    """A repeatable number in [0, 1) for the given parts."""
    digest = hashlib.sha256(":".join(str(p) for p in parts).encode()).digest()
    return int.from_bytes(digest[:4], "big") / 2 ** 32


def forecast(lat, lon, today):
    days = []
    for d in range(3):
        day = today + datetime.timedelta(days=d)
        season = math.cos(2 * math.pi * (day.timetuple().tm_yday - 200) / 365)  # 1 in midsummer
        mean = 16 - 0.8 * (lat - 35) + (10 + 0.3 * (lat - 35)) * season
        hourly = []
        for slot in range(8):
            hour = slot * 3
            n = noise(round(lat, 3), round(lon, 3), day.isoformat(), hour)
            code, cloud, rain = SKIES[min(len(SKIES) - 1, int(n * n * len(SKIES) * 1.3))]
            temp = mean + 4 * math.sin(2 * math.pi * (hour - 9) / 24) - cloud / 40
            wind = int(4 + 30 * noise(lon, day.isoformat(), hour, "wind"))
            degree = int(360 * noise(lat, day.isoformat(), "dir")) % 360
            hourly.append({"time": hour * 100, "weatherCode": code, "pressure": int(1020 - 15 * n),
                           "cloudcover": cloud, "tempC": int(round(temp)), "humidity": int(45 + cloud / 2),
                           "precipMM": round(rain * (0.5 + n), 1), "visibility": 10 if rain < 1 else 5,
                           "winddir16Point": DIRECTIONS[int((degree + 11.25) // 22.5) % 16],
                           "winddirDegree": degree, "windspeedKmph": wind})
        days.append({"date": day.isoformat(), "hourly": hourly})
    return {"weather": days}


def db_version(path):
    with sqlite3.connect("file:%s?mode=ro" % path, uri=True) as db:
        return db.execute("select version from version where idx=0").fetchone()[0]


class Handler(BaseHTTPRequestHandler):
    news = db = None

    def send(self, code, body, ctype, extra=None, head=False):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if not head:
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET(head=True)

    def do_GET(self, head=False):
        url = urlparse(self.path)
        path = url.path.removeprefix("/AppRSstation/")
        if path == "getNewsFeedJsonAnd.php":
            modified = email.utils.formatdate(os.path.getmtime(self.news), usegmt=True)
            try:
                with open(self.news, encoding="utf-8") as f:
                    items = json.load(f)
                if not isinstance(items, list):
                    raise ValueError("not a list")
            except ValueError as e:
                return self.send(500, str(e).encode(), "text/plain", head=head)
            self.send(200, json.dumps(items, ensure_ascii=False).encode(), "application/json",
                      {"Last-Modified": modified}, head)
        elif path == "no_image.png":
            with open(os.path.join(HERE, "data", "no_image.png"), "rb") as f:
                self.send(200, f.read(), "image/png", head=head)
        elif path == "getWeather.php":
            q = parse_qs(url.query)
            try:
                lat, lon = float(q["lat"][0]), float(q["lon"][0])
            except (KeyError, ValueError):
                return self.send(400, b"lat and lon are needed", "text/plain", head=head)
            body = json.dumps(forecast(lat, lon, datetime.date.today())).encode()
            self.send(200, body, "application/json", head=head)
        elif path == "getRsDBVersion.php":
            self.send(200, db_version(self.db).encode(), "text/plain", head=head)
        elif path == "RS.sqlite":
            with open(self.db, "rb") as f:
                self.send(200, f.read(), "application/octet-stream", head=head)
        else:
            self.send(404, b"not found", "text/plain", head=head)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=18089)
    parser.add_argument("--news", default=os.path.join(HERE, "data", "news.json"))
    parser.add_argument("--db", default=os.path.join(HERE, "data", "RS.sqlite"))
    args = parser.parse_args()
    Handler.news, Handler.db = args.news, args.db
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
