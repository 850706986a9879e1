# Stand-in for the IxraVan update server, for trying the updater on this machine; not the real server.
# Usage: python3 update_server.py <port> <folder>
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

FOLDER = sys.argv[2]


class Handler(BaseHTTPRequestHandler):
	def answer(self, code, body=b'', ctype='text/plain; charset=UTF-8'):
		self.send_response(code)
		self.send_header('Content-Type', ctype)
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_GET(self):
		url = urlparse(self.path)
		if url.path == '/updater/remote':
			name = parse_qs(url.query).get('version', [''])[0] + '.zip'
			if os.path.isfile(os.path.join(FOLDER, name)):
				return self.answer(200, ('http://%s/updater/download/%s' % (self.headers['Host'], name)).encode())
		elif url.path.startswith('/updater/download/'):
			file = os.path.join(FOLDER, os.path.basename(url.path))
			if os.path.isfile(file):
				with open(file, 'rb') as f:
					return self.answer(200, f.read(), 'application/zip')
		self.answer(404)

	def do_POST(self):
		if urlparse(self.path).path != '/updater/log':
			return self.answer(404)
		form = parse_qs(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode(), keep_blank_values=True)
		uuid = form.get('okm_uuid', [''])[0] or 'none'
		os.makedirs(os.path.join(FOLDER, 'logs'), exist_ok=True)
		name = os.path.join(FOLDER, 'logs', '%s-%s.log' % (time.strftime('%Y%m%d-%H%M%S'), uuid))
		with open(name, 'w', encoding='utf-8') as f:
			f.write(form.get('log_info', [''])[0])
		self.answer(200)


HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
