-- STAND-IN chat server: config of Debian's prosody for the app's XMPP chat (XmppConnection).
-- Loopback only, TLS required, one virtual host "localhost" (the app's chat host). Runtime files
-- (pid, accounts, the certificate made at start) live in /tmp/calnedor-stubs/prosody, made by
-- stubs/services.sh. The backend stand-in creates the accounts wc<uid> with prosodyctl register.
pidfile = "/tmp/calnedor-stubs/prosody/prosody.pid"
data_path = "/tmp/calnedor-stubs/prosody/data"
certificates = "/tmp/calnedor-stubs/prosody/certs"
log = { info = "/tmp/calnedor-stubs/prosody/prosody.log" }
interfaces = { "127.0.0.1", "::1" }
c2s_ports = { 5222 }
modules_enabled = { "disco", "roster", "saslauth", "tls", "ping", "posix", "offline" }
modules_disabled = { "s2s" }
c2s_require_encryption = true
authentication = "internal_hashed"

VirtualHost "localhost"
