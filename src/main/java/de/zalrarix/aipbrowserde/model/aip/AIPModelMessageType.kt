/*
 * Severity levels a model message can carry: error, warning or info.
 */
package de.zalrarix.aipbrowserde.model.aip

enum class AIPModelMessageType {
    ERROR, WARNING, INFO
}
