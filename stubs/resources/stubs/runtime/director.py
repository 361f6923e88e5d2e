#!/usr/bin/env python3
"""Stand-in for the platform's "director" package, shipped in dependencies.zip.

The app runs `python.exe director.py --config specs/basic.yaml` in the agent's folder after writing
the spec files that GET /api/v1/agent/{id}/local_build returned (the stand-in server writes them as
JSON, which is also YAML). This writes agent.py, a plain program that does the spec's tasks step by
step on its input (A2A_INPUT from the environment when a caller sent one, else each task's text) and
writes the artifact files the spec lists. A missing or bad spec exits non-zero with a message.
"""
import argparse
import json
import sys

ACTIONS = {"collect", "keywords", "summary", "checklist", "stats"}

AGENT_TEMPLATE = r'''#!/usr/bin/env python3
# Agent "{name}", written by the stand-in director from {config}.
import json
import os
import re
import sys

SPEC = json.loads({spec!r})

FILLER = set("""a about an and are as at be but by can for from has have how in into is it its keep
make my of on or our so some that the them then they this to was we were what when which will with
you your der die das und ist le la les et de el los y""".split())


def sentences(text):
    return [s.strip() for s in re.split(r"(?<=[.!?])\s+|\n+", text) if s.strip()]


def words(text):
    return re.findall(r"[^\W\d_]+", text.lower())


def collect(text, options, env):
    limit = int(env.get("MAX_ITEMS") or 0) or None
    points = sentences(text)[:limit]
    lines = ["# Notes", ""] + ["- " + p for p in points]
    for key, value in options.items():
        if value:
            lines += ["", "## " + key, ""] + ["- " + v.strip() for v in value.splitlines() if v.strip()]
    return "\n".join(lines) + "\n", "%d points" % len(points)


def keywords(text, options, env):
    counts = {{}}
    for w in words(text):
        if len(w) > 2 and w not in FILLER:
            counts[w] = counts.get(w, 0) + 1
    top = sorted(counts.items(), key=lambda kv: (-kv[1], kv[0]))[: int(options.get("top_n") or 10)]
    return "".join("%s %d\n" % kv for kv in top), ", ".join(k for k, _ in top) or "no keywords"


def summary(text, options, env):
    keep = {{"short": 1, "medium": 3, "long": 5}}.get(options.get("length") or "short", 1)
    picked = " ".join(sentences(text)[:keep])
    audience = options.get("audience")
    head = "# Summary" + (" for " + audience if audience else "")
    return head + "\n\n" + picked + "\n", picked


def checklist(text, options, env):
    items = sentences(text)
    sections = [s for s in (options.get("sections") or "").split(",") if s.strip()] or ["steps"]
    lines = []
    for section in sections:
        lines += ["## " + section.strip().capitalize(), ""] + ["- [ ] " + i for i in items] + [""]
    return "\n".join(lines), "%d items" % len(items)


def stats(text, options, env):
    figures = {{"characters": len(text), "words": len(words(text)), "sentences": len(sentences(text)),
               "lines": len(text.splitlines())}}
    unit = options.get("unit") or "words"
    return json.dumps(figures, indent=2) + "\n", "%s: %s" % (unit, figures.get(unit))


def main():
    caller_input = os.environ.get("A2A_INPUT", "")
    agent = SPEC["agent"]
    print("Agent %s: %s" % (agent["name"], agent["goal"]))
    if caller_input:
        print("Input from caller (request %s): %s" % (os.environ.get("A2A_REQUEST_ID", "?"), caller_input))
    for note in SPEC.get("refinements", []):
        print("Refinement: " + note)
    results = []
    tasks = SPEC["tasks"]
    for n, task in enumerate(tasks, 1):
        print("Step %d/%d: %s (%s)" % (n, len(tasks), task["name"], task["action"]))
        text = caller_input or task.get("input") or agent["goal"]
        for key in task.get("settings", []):
            print("  setting %s is %s" % (key, "set" if os.environ.get(key) else "not set"))
        body, outcome = globals()[task["action"]](text, task.get("options", {{}}), os.environ)
        if SPEC.get("refinements") and not task["artifact"].endswith(".json"):
            body += "\nRefinements: " + "; ".join(SPEC["refinements"]) + "\n"
        with open(task["artifact"], "w", encoding="utf-8") as f:
            f.write(body)
        print("  wrote %s (%d bytes): %s" % (task["artifact"], len(body.encode("utf-8")), outcome))
        results.append("%s: %s" % (task["name"], outcome))
    print("Result: " + " | ".join(results))
    return 0


if __name__ == "__main__":
    sys.exit(main())
'''


def fail(message, code):
    print("director: " + message, file=sys.stderr)
    return code


def main(argv):
    parser = argparse.ArgumentParser(description="stand-in director: writes agent.py from a spec")
    parser.add_argument("--config", required=True, help="spec file, e.g. specs/basic.yaml")
    args = parser.parse_args(argv)
    try:
        with open(args.config, encoding="utf-8") as f:
            spec = json.load(f)
    except OSError as e:
        return fail("cannot read spec %s: %s" % (args.config, e), 2)
    except ValueError as e:
        return fail("spec %s is not valid: %s" % (args.config, e), 2)

    agent = spec.get("agent") if isinstance(spec, dict) else None
    tasks = spec.get("tasks") if isinstance(spec, dict) else None
    if not isinstance(agent, dict) or not str(agent.get("goal", "")).strip():
        return fail("spec %s has no agent goal" % args.config, 3)
    if not isinstance(tasks, list) or not tasks:
        return fail("spec %s has no tasks" % args.config, 3)
    for n, task in enumerate(tasks, 1):
        if not isinstance(task, dict) or task.get("action") not in ACTIONS or not task.get("artifact"):
            return fail("task %d of %s needs an action (one of %s) and an artifact"
                        % (n, args.config, ", ".join(sorted(ACTIONS))), 3)
    agent.setdefault("name", "agent")

    print("director: agent %s, goal: %s" % (agent["name"], agent["goal"]))
    for n, task in enumerate(tasks, 1):
        print("director: step %d: %s -> %s" % (n, task.get("name", task["action"]), task["artifact"]))
    source = AGENT_TEMPLATE.format(name=agent["name"], config=args.config, spec=json.dumps(spec))
    with open("agent.py", "w", encoding="utf-8") as f:
        f.write(source)
    print("director: wrote agent.py (%d tasks, artifacts: %s)"
          % (len(tasks), ", ".join(t["artifact"] for t in tasks)))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
