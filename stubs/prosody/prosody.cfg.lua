-- XMPP server of the app's chat on this machine: Debian's prosody, started with this file by
-- backend.Prosody (the tests, the start command) from the project folder, so the paths below are
-- relative to it. Loopback only, no TLS, plain authentication; the accounts are the employees of
-- stubs/server/seed.json (user = login code, password = the MD5 the app sends), registered by the starter.
-- CI containers run as root; prosody then stays root instead of switching to the user "prosody".
run_as_root = true
pidfile = "target/prosody/prosody.pid"
data_path = "target/prosody/data"
log = { info = "target/prosody/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
-- Only the accounts outlive a run; offline messages and rosters are kept in memory.
default_storage = "memory"
storage = { accounts = "internal" }
certificates = "."
modules_enabled = { "roster"; "saslauth"; "disco"; "ping" }
modules_disabled = { "tls"; "s2s"; "posix" }

-- Smack 3 takes the connection's host as the service name too, so the domain is the address that
-- the setting qtmc.xmpp.host gives the app.
VirtualHost "127.0.0.1"
