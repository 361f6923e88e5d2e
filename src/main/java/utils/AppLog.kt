package utils

object AppLog
