#!/usr/bin/env bash
# Installs (Debian packages) and starts, as root on 127.0.0.1, the servers the tests use:
# MariaDB on 3306 for DBManager, sshd on 22 for SshSftpClient, a GSI GridFTP server on 2811
# for GridftpClient.   .ci/services.sh start | stop
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=/tmp/bralevo-services
GRID=/tmp/bralevo-gridftp
SOCK=/run/mysqld/mysqld.sock

stop() {
	for f in /run/mysqld/mysqld.pid $RUN/sshd.pid $GRID/gridftp.pid; do
		pid=$(cat "$f" 2>/dev/null) || continue
		kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
		rm -f "$f"
	done
}

install() {
	command -v mariadbd >/dev/null && command -v sshd >/dev/null && command -v globus-gridftp-server >/dev/null \
		&& command -v grid-proxy-init >/dev/null && return
	apt-get -o DPkg::Lock::Timeout=600 update -qq
	DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=600 install -y -qq mariadb-server \
		openssh-server globus-gridftp-server-progs globus-proxy-utils openssl >/dev/null
}

wait_port() {
	for _ in $(seq 1 120); do (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null && return; sleep 0.5; done
	echo "nothing listens on 127.0.0.1:$1" >&2; exit 1
}

mariadb_start() {
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	[ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql \
		--auth-root-authentication-method=socket >$RUN/mariadb-install.log 2>&1
	mariadbd --user=mysql --datadir=/var/lib/mysql --bind-address=127.0.0.1 --port=3306 \
		--socket=$SOCK --pid-file=/run/mysqld/mysqld.pid </dev/null >$RUN/mariadbd.log 2>&1 &
	wait_port 3306
	mariadb --socket=$SOCK -uroot <<SQL
CREATE DATABASE IF NOT EXISTS bralevo;
CREATE USER IF NOT EXISTS 'bralevo'@'localhost';
CREATE USER IF NOT EXISTS 'bralevo'@'127.0.0.1';
GRANT ALL PRIVILEGES ON bralevo.* TO 'bralevo'@'localhost';
GRANT ALL PRIVILEGES ON bralevo.* TO 'bralevo'@'127.0.0.1';
SQL
	mariadb --socket=$SOCK -uroot bralevo <etc/scheduler.sql
}

# trilead-ssh2 build222 reads only PEM RSA keys and needs SHA-1 key exchange and ssh-rsa.
sshd_start() {
	ssh-keygen -A >/dev/null && mkdir -p /run/sshd ~/.ssh && chmod 700 ~/.ssh
	[ -f ~/.ssh/id_rsa ] || ssh-keygen -q -t rsa -b 3072 -m PEM -N '' -f ~/.ssh/id_rsa
	touch ~/.ssh/authorized_keys && chmod 600 ~/.ssh/authorized_keys
	grep -qxF "$(cat ~/.ssh/id_rsa.pub)" ~/.ssh/authorized_keys || cat ~/.ssh/id_rsa.pub >>~/.ssh/authorized_keys
	/usr/sbin/sshd -o ListenAddress=127.0.0.1 -o Port=22 -o PidFile=$RUN/sshd.pid -E $RUN/sshd.log \
		-o KexAlgorithms=+diffie-hellman-group14-sha1 -o HostKeyAlgorithms=+ssh-rsa \
		-o PubkeyAcceptedAlgorithms=+ssh-rsa
	wait_port 22
}

# A throwaway CA, a host certificate for localhost and a user proxy, all under $GRID.
gridftp_start() {
	rm -rf $GRID && mkdir -p $GRID/certificates && cd $GRID
	printf '[req]\ndistinguished_name=dn\n[dn]\n[ca]\nbasicConstraints=critical,CA:true\n%s\n%s\n' \
		'keyUsage=critical,keyCertSign,cRLSign' 'subjectKeyIdentifier=hash' >openssl.cnf
	printf '[host]\nbasicConstraints=critical,CA:false\nsubjectAltName=DNS:localhost,IP:127.0.0.1\n' >>openssl.cnf
	printf '[user]\nbasicConstraints=critical,CA:false\n' >>openssl.cnf
	openssl req -x509 -new -newkey rsa:2048 -nodes -sha256 -days 30 -config openssl.cnf -extensions ca \
		-subj "/O=Grid/OU=BralevoTest/CN=Test CA" -keyout cakey.pem -out cacert.pem 2>/dev/null
	for who in host user; do
		cn=localhost; [ $who = user ] && cn="Test User"
		openssl req -new -newkey rsa:2048 -nodes -config openssl.cnf -subj "/O=Grid/OU=BralevoTest/CN=$cn" \
			-keyout ${who}key.pem -out $who.csr 2>/dev/null
		openssl x509 -req -in $who.csr -CA cacert.pem -CAkey cakey.pem -CAcreateserial -sha256 -days 30 \
			-extfile openssl.cnf -extensions $who -out ${who}cert.pem 2>/dev/null
		chmod 600 ${who}key.pem
	done
	h=$(openssl x509 -in cacert.pem -noout -subject_hash)
	cp cacert.pem certificates/$h.0
	printf "access_id_CA X509 '/O=Grid/OU=BralevoTest/CN=Test CA'\npos_rights globus CA:sign\n%s\n" \
		"cond_subjects globus '\"/O=Grid/OU=BralevoTest/*\"'" >certificates/$h.signing_policy
	X509_CERT_DIR=$GRID/certificates grid-proxy-init -q -rfc -bits 2048 -valid 168:00 \
		-cert usercert.pem -key userkey.pem -out proxy.tmp
	# JGlobus 2.1.0 reads the proxy key only as PKCS#1: cert, key, then the rest of the chain.
	(umask 077; key=$(openssl rsa -in proxy.tmp -traditional 2>/dev/null)
	awk -v key="$key" '/BEGIN CERTIFICATE/{c=1;n++} c{print} /END CERTIFICATE/{c=0; if(n==1) print key}' \
		proxy.tmp >x509up)
	echo '"/O=Grid/OU=BralevoTest/CN=Test User" root' >grid-mapfile && : >gridftp.conf
	# JGlobus 2.1.0 speaks TLSv1 only: the server is let accept it.
	env X509_CERT_DIR=$GRID/certificates X509_USER_CERT=$GRID/hostcert.pem X509_USER_KEY=$GRID/hostkey.pem \
		GRIDMAP=$GRID/grid-mapfile GLOBUS_GSSAPI_MIN_TLS_PROTOCOL=TLS1_VERSION_DEPRECATED \
		GLOBUS_GSSAPI_CIPHERS='HIGH:@SECLEVEL=0' globus-gridftp-server -S -c gridftp.conf -p 2811 \
		-control-interface 127.0.0.1 -data-interface 127.0.0.1 -allow-root -pidfile $GRID/gridftp.pid \
		-l $GRID/gridftp.log
	wait_port 2811
}

case "${1:-start}" in
	start) stop; install; mkdir -p $RUN; mariadb_start; sshd_start; gridftp_start
		echo "MariaDB, sshd and GridFTP listen on 127.0.0.1" ;;
	stop) stop ;;
	*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
