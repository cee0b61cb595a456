/*
 * Carries no data; posting it is the whole signal of a whitelist change.
 */
package com.ss.arison.configs

class NotificationWhitelistChangeEvent
