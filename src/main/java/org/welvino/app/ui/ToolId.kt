/*
 * Names the three tools that Home can open through Screen.Tool.
 */
package org.welvino.app.ui

enum class ToolId { STEPS, FOCUS, MONEY }
