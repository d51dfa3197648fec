#!/usr/bin/env bash
# The start command: launches MainActivity under Robolectric (the app's host here) and saves PNGs of what it
# shows into target/screens/ (see stubs/host). Arguments name more screens to open and save: the sheets
# presets, status, edit, or an AppScreen (FULL_KEYBOARD, TRACKPAD, CALC_NUMPAD, PORTRAIT_IME_TRACKPAD,
# PRESET_EDITOR, LAYOUT_EDITOR, MORE_SETTINGS), or a language tag (zh, en, ko, ja) to pick in the Edit sheet.
#   PINGER_WIFI=127.0.0.1:8766  points the app's own PC address at a running Wi-Fi stand-in (stubs/companion)
#   PINGER_SKIN=CLAY            the skin to show (VIBE, the Compose widget pad, by default)
set -euo pipefail
cd "$(dirname "$0")/.."
screens="$*"
exec bash scripts/test.sh -q -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dpinger.screens="${screens// /,}" -Dpinger.wifi="${PINGER_WIFI:-}" -Dpinger.skin="${PINGER_SKIN:-}"
