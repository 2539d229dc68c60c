package ru.jalrabex.messages

class MainActivity : JalrabexTransitionActivity()
