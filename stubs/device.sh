#!/bin/bash
# Stand-in for the fingerprint reader device, from Debian packages: pcscd with
# vsmartcard-vpcd's virtual reader, and a vicc ISO 7816 card in each of its two
# slots (the second is the SAM). Returns once pcscd sees both cards.
set -e

# Waits until both slots' ports (35963, 35964) have a socket in TCP state $1.
waitSlots() {
	for i in $(seq 30); do
		[ "$(cat /proc/net/tcp* | grep -cE ":8C7[BC] [0-9A-F]+:[0-9A-F]+ $1 ")" -ge 2 ] && return 0
		sleep 1
	done
	echo "device.sh: the virtual reader's slots did not reach state $1" >&2
	return 1
}

pgrep -x pcscd >/dev/null || pcscd
waitSlots 0A
sDir=$(mktemp -d)
ln -s /usr/lib/python3/dist-packages/Cryptodome "$sDir/Crypto"
export PYTHONPATH=$sDir:/usr/lib/python3/site-packages/virtualsmartcard
for iPort in 35963 35964; do
	pgrep -f "vicc -t iso7816 -P $iPort" >/dev/null ||
		{ nohup /usr/bin/python3 /usr/bin/vicc -t iso7816 -P $iPort >/dev/null 2>&1 & }
done
waitSlots 01
sleep 1
