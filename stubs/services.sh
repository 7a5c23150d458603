#!/usr/bin/env bash
# Installs what is missing and starts the services that the runs and tests need, on this machine:
#   MariaDB (database perseus, user perseus/perseus, schema loaded) on 127.0.0.1:3306,
#   OpenSSH's sshd as an SFTP server on 127.0.0.1:2222 (user perseus-sftp, password perseus-sftp, files under /srv/perseus-sftp),
#   s3rver, the S3 stand-in, on https://127.0.0.1:4569 (access key S3RVER, secret S3RVER),
# and builds the azure-setup stand-in jar. Run as root from anywhere; running it twice is harmless.
set -euo pipefail
cd "$(dirname "$0")/.."
state=/var/lib/perseus-5100
mkdir -p "$state"

need=""
command -v mariadbd >/dev/null || need="$need mariadb-server"
[ -x /usr/sbin/sshd ] || need="$need openssh-server"
command -v node >/dev/null || need="$need nodejs npm"
if [ -n "$need" ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
fi

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { for _ in $(seq 60); do listening "$1" && return 0; sleep 0.5; done; echo "port $1 did not open" >&2; return 1; }

# MariaDB with the metadata schema
mysqladmin ping >/dev/null 2>&1 || service mariadb start >/dev/null
wait_for 3306
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS perseus;
CREATE USER IF NOT EXISTS 'perseus'@'localhost' IDENTIFIED BY 'perseus';
CREATE USER IF NOT EXISTS 'perseus'@'%' IDENTIFIED BY 'perseus';
GRANT ALL ON perseus.* TO 'perseus'@'localhost';
GRANT ALL ON perseus.* TO 'perseus'@'%';
SQL
mysql -uroot perseus < src/main/resources/perseus_5100_schema.sql

# sshd serving SFTP, with its own config and ECDSA host key
id perseus-sftp >/dev/null 2>&1 || useradd -m -d /srv/perseus-sftp -s /bin/bash perseus-sftp
echo 'perseus-sftp:perseus-sftp' | chpasswd
[ -f "$state/ssh_host_ecdsa_key" ] || ssh-keygen -q -t ecdsa -b 256 -N '' -f "$state/ssh_host_ecdsa_key"
cat > "$state/sshd_config" <<CONF
Port 2222
ListenAddress 127.0.0.1
HostKey $state/ssh_host_ecdsa_key
PidFile $state/sshd.pid
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM no
StrictModes no
AllowUsers perseus-sftp
Subsystem sftp internal-sftp
CONF
mkdir -p /run/sshd
if ! listening 2222; then
	/usr/sbin/sshd -f "$state/sshd_config" -E "$state/sshd.log"
	wait_for 2222
fi
home=$(getent passwd "$(id -un)" | cut -d: -f6)
mkdir -p "$home/.ssh"
touch "$home/.ssh/known_hosts"
key=$(cut -d' ' -f1,2 "$state/ssh_host_ecdsa_key.pub")
for host in '[localhost]:2222' '[127.0.0.1]:2222'; do
	ssh-keygen -R "$host" -f "$home/.ssh/known_hosts" >/dev/null 2>&1 || true
	echo "$host $key" >> "$home/.ssh/known_hosts"
done

# s3rver over HTTPS with a self-signed certificate
[ -d "$state/node_modules/s3rver" ] || npm install --prefix "$state" --no-save --no-audit --no-fund s3rver@3.7.1 >/dev/null
[ -f "$state/s3.crt" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=127.0.0.1 \
	-addext subjectAltName=IP:127.0.0.1 -keyout "$state/s3.key" -out "$state/s3.crt" 2>/dev/null
mkdir -p "$state/s3data"
if ! listening 4569; then
	setsid nohup node --openssl-legacy-provider "$state/node_modules/s3rver/bin/s3rver.js" -d "$state/s3data" -a 127.0.0.1 -p 4569 \
		--key "$state/s3.key" --cert "$state/s3.crt" >"$state/s3rver.log" 2>&1 < /dev/null &
	wait_for 4569
fi

# the azure-setup stand-in, as the jar that Fileingestor5100 runs from its working directory
javac -d "$state/azure-setup" stubs/azure-setup/AzureSetup.java
jar --create --file azure-setup-0.0.1-SNAPSHOT-jar-with-dependencies.jar --main-class AzureSetup -C "$state/azure-setup" .
echo "services up: mariadb 3306, sftp 2222, s3 4569"
