#!/usr/bin/env sh
# A fake battery for the HUD mod's Linux backend: writes sysfs-like power-supply folders (a battery
# pack BAT0 and a mains adapter AC) into DIR, to be bind-mounted over /sys/class/power_supply in a
# private mount namespace (as root):
#   stubs/battery/fake-power-supply.sh /tmp/ps 42 Discharging
#   unshare -m sh -c 'mount --bind /tmp/ps /sys/class/power_supply && ./run actions.txt'
# Run it again with other values while the program runs to change the battery (the poller reads it
# every 5 seconds). STATUS: Discharging, Charging, Full or "Not charging"; AC is online unless
# discharging. Energy is in uWh and the draw in uW (a 60 Wh pack drawing 10 W).
set -eu
dir=$1 percent=$2 status=$3
mkdir -p "$dir/BAT0" "$dir/AC"
full=60000000
printf 'Battery\n' > "$dir/BAT0/type"
printf 'System\n' > "$dir/BAT0/scope"
printf '%s\n' "$status" > "$dir/BAT0/status"
printf '%s\n' "$full" > "$dir/BAT0/energy_full"
printf '%s\n' $((full * percent / 100)) > "$dir/BAT0/energy_now"
printf '%s\n' "$percent" > "$dir/BAT0/capacity"
printf '10000000\n' > "$dir/BAT0/power_now"
printf 'Mains\n' > "$dir/AC/type"
if [ "$status" = Discharging ]; then printf '0\n' > "$dir/AC/online"; else printf '1\n' > "$dir/AC/online"; fi
